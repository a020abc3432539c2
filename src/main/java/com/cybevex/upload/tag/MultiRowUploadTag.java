/*
 * Renders the controls for one table row of indexed uploads. When importJS is set, the filled-in
 * upload script is written first inside a script element. The ids, the field names and the
 * doUploadIndex argument all carry the literal placeholder {0}. This class never replaces it, so
 * the printed markup holds {0} exactly as written.
 */
package com.cybevex.upload.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiRowUploadTag extends UploadTagSupport {
	private static final Log log = LogFactory.getLog(MultiRowUploadTag.class);

	private String htmlClass;
	private String htmlStyle;
	private boolean importJS;

	public void setHtmlClass(String value) {
		htmlClass = value;
	}

	public void setHtmlStyle(String value) {
		htmlStyle = value;
	}

	public void setImportJS(boolean value) {
		this.importJS = value;
	}

	@Override
	public int doStartTag() throws JspException {

		try {
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();

			StringBuffer sb = new StringBuffer();
			if (importJS) {
				sb.append("<script type=\"text/javascript\">");
				sb.append(getJavaScript(getSessionId(request),
						getPathInfo(request), getDomain(request)));
				sb.append("</script>");
			}
			// table的index，是每一行都不同的
			sb.append(
					"<input type='file' id=\"file{0}\" name='file{0}' class='")
					.append(htmlClass).append("' style='").append(htmlStyle)
					.append("'>");
			sb.append("<input type=\"hidden\" id=\"fileHidden{0}\" name=\"fileHidden{0}\" value=\"\">");
			sb.append("<a href=\"javascript:doUploadIndex('{0}')\">断点上传</a>");

			pageContext.getOut().print(sb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return SKIP_BODY;
	}
}
