/*
 * Renders the upload controls for a single row whose index comes from the tag's index attribute.
 * When importJS is set, the filled-in upload script is written first inside a script element. The
 * index is joined directly into the ids, the field names and the doUploadIndex argument, so rows
 * given different indexes get distinct fields.
 */
package com.cybevex.upload.tag;

import com.cybevex.upload.core.Constant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 单行，无td的上传模式。filed index通过tag属性中传入
 */
public class SingleRowUploadTag extends UploadTagSupport {
	private static final Log log = LogFactory.getLog(SingleRowUploadTag.class);

	private String htmlClass;
	private String htmlStyle;
	private boolean importJS;
	/**
	 * Stays 0 when the page sets no index, so the row then gets index 0.
	 */
	private int index;

	public void setHtmlClass(String value) {
		htmlClass = value;
	}

	public void setHtmlStyle(String value) {
		htmlStyle = value;
	}

	public void setImportJS(boolean value) {
		this.importJS = value;
	}

	public void setIndex(int index) {
		this.index = index;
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
			// With index 3 this writes id and name file3, then fileHidden3 and doUploadIndex('3'),
			// the same names MultiRowUploadTag gives a row once its {0} is filled.
			sb.append("<input type='file' id=\"file" + index + "\" name='"
					+ Constant.FILE_NAME + index + "' class='").append(htmlClass).append(
					"' style='").append(htmlStyle).append("'>");
			// The id prefix is the literal fileHidden while the name prefix comes from
			// Constant.FILE_HIDDEN_NAME; the file input above does the same with file and
			// Constant.FILE_NAME.
			sb.append("<input type=\"hidden\" id=\"fileHidden" + index + "\" name=\""
					+ Constant.FILE_HIDDEN_NAME + index + "\" value=\"\">");
			// The link text comes from Constant.DISPLAY_NAME, where the other two row tags write
			// their label as a fixed string.
			sb.append("<a href=\"javascript:doUploadIndex('" + index + "')\">"
					+ Constant.DISPLAY_NAME + "</a>");

			pageContext.getOut().print(sb);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return SKIP_BODY;
	}
}
