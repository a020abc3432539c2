/*
 * Parses a multipart/form-data request with commons-fileupload, putting each form field into a
 * Request and each file part's bytes into a Files list. initialize only stores the servlet request
 * and must run before upload, which reads that request's body; getRequest and getFiles then return
 * the filled holders. Both holders exist from construction, so the getters never return null.
 */
package com.cybevex.upload.core.smartupload;

import com.cybevex.upload.core.Constant;
import com.cybevex.upload.core.utils.StringUtils;

import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 解析multipart/form-data请求，解析工作交给commons-fileupload
 */
public class SmartUpload {

	private String fileNameEncoding;

	private HttpServletRequest request;

	private Request formRequest = new Request();

	private Files files = new Files();

	public void setFileNameEncoding(String fileNameEncoding) {
		this.fileNameEncoding = fileNameEncoding;
	}

	public void initialize(ServletConfig config, HttpServletRequest request,
			HttpServletResponse response) {
		this.request = request;
	}

	public void upload() throws SmartUploadException {
		// Field values and part headers such as file names are decoded with fileNameEncoding when
		// it is non-empty, else with Constant.CHARSET_NAME.
		String encoding = StringUtils.isEmpty(fileNameEncoding) ? Constant.CHARSET_NAME : fileNameEncoding;
		//片段都很小，全部放在内存中
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null));
		upload.setHeaderEncoding(encoding);
		try {
			for(FileItem item : upload.parseRequest(request)) {
				if(item.isFormField()) {
					formRequest.putParameter(item.getFieldName(), item.getString(encoding));
				} else {
					// item.get() returns the part's whole content; the part's field name and file
					// name are not kept.
					files.addFile(new File(item.get()));
				}
			}
		} catch (FileUploadException | UnsupportedEncodingException e) {
			throw new SmartUploadException(e.getMessage());
		}
	}

	public Request getRequest() {
		return formRequest;
	}

	public Files getFiles() {
		return files;
	}
}
