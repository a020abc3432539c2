/*
 * Shared base for the upload tags, which gathers three values from the request and fills them into
 * the upload script template. Subclasses call getSessionId, getPathInfo and getDomain on the
 * current request and pass the results to getJavaScript, then print its output.
 */
package com.cybevex.upload.tag;

import com.cybevex.upload.core.Constant;
import com.cybevex.upload.core.utils.FileLoader;
import com.cybevex.upload.core.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UploadTagSupport extends BodyTagSupport
{
	private static final Log log = LogFactory.getLog(UploadTagSupport.class);

	protected String getDomain(HttpServletRequest request)
	{
		log.debug("domain name is:"+request.getServerName());
		return request.getServerName();
	}
	
	protected String getSessionId(HttpServletRequest request)
	{
		// getSession() with no argument creates a session when none exists.
		return request.getSession().getId();//可以从别的地方取得，这里先直接从session中取得
	}
	
	protected String getPathInfo(HttpServletRequest request)
	{
		String requestURL = request.getRequestURL().toString();
		String requestURI = request.getRequestURI();
		// Passes the full URL, the URI and an empty string to StringUtils.findAndReplace, and the
		// context path is appended to the result.
		String ipUrl = StringUtils.findAndReplace(requestURL, requestURI, "");
		String requestContext = request.getContextPath();
		// A context of "/" is cleared so no extra slash is appended after the base.
		if ("/".equals(requestContext))
			requestContext = "";
		return (ipUrl + requestContext);
	}
	
	protected String getJavaScript(String sessionId, String pathInfo, String domain)
	{
		String javaScript = FileLoader.loadFileAsString(Constant.JAVASCRIPT_FILE_NAME, Constant.CHARSET_NAME);
		
		// Substitution happens only when the template loaded with content; a null or empty result
		// is returned unchanged.
		if (javaScript != null && !javaScript.equals("")) {
			javaScript = javaScript.replace("<%=sessionId%>", sessionId);
			javaScript = javaScript.replace("<%=pathInfo%>", pathInfo);
			javaScript = javaScript.replace("<%=domain%>", domain);  //将字符串"<%=domain%>"替换成传入的域名
		}
		return javaScript;
	}

}
