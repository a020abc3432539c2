/*
 * Callbacks that UploadServlet fires around each chunked upload request.
 */
package com.cybevex.upload.event;

public interface UploadEvent {

	public void beforeUpload();
	
	public void onFirstConnect(String uuid);
	
	public void onConnect(String uuid);
	
	public void afterUpload(String uuid);
}
