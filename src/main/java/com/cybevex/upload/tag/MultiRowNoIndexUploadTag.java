/*
 * Renders one file-upload row whose inputs use fixed names, so several such rows on a page submit
 * under the same field names. When importJS is set, the filled-in upload script from
 * UploadTagSupport comes first, wrapped in a script element. Then the file input with the given
 * class and style is printed, followed by an empty hidden field and a link that calls
 * doUploadNoIndex with the link element itself.
 */
package com.cybevex.upload.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiRowNoIndexUploadTag extends UploadTagSupport {

	private static final Log log = LogFactory.getLog(MultiRowNoIndexUploadTag.class);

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
			// A boolean field starts false, so only the controls are written unless the page sets
			// importJS.
			if (importJS) {
				sb.append("<script type=\"text/javascript\">");
				sb.append(getJavaScript(getSessionId(request),
						getPathInfo(request), getDomain(request)));
				sb.append("</script>");
			}
			// name 属性前不能加索引
			sb.append("<input type='file' name='file' class='").append(
					htmlClass).append("' style='").append(htmlStyle).append(
					"'>");
			sb.append("<input type=\"hidden\" name=\"fileHidden\" value=\"\">");
			sb.append("<a href=\"#\" onClick=\"doUploadNoIndex(this)\">断点上传</a>");

			pageContext.getOut().print(sb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return SKIP_BODY;
	}
}
