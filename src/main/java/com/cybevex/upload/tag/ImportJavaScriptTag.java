/*
 * Writes the upload script straight to the page output, with no surrounding script element, and
 * skips any tag body. UploadTagSupport.getJavaScript fills the script in with the session id, base
 * path and server name.
 */
package com.cybevex.upload.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportJavaScriptTag extends UploadTagSupport {
	private static final Log log = LogFactory.getLog(ImportJavaScriptTag.class);

	@Override
	public int doStartTag() throws JspException {

		try {
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();

			StringBuffer sb = new StringBuffer();
			sb.append(getJavaScript(getSessionId(request), getPathInfo(request),
					getDomain(request)));

			pageContext.getOut().print(sb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return SKIP_BODY;
	}
}
