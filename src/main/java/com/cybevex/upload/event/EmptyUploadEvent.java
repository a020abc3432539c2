/*
 * Every UploadEvent callback does nothing here. UploadServlet falls back to this class when no
 * event class is configured, and subclasses override only the callbacks they need.
 */
package com.cybevex.upload.event;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyUploadEvent implements UploadEvent, Serializable {
	
	private static final Log log = LogFactory.getLog(EmptyUploadEvent.class);
	
	public void beforeUpload() {
		
	}

	public void onFirstConnect(String uuid) {
		
	}
	
	public void onConnect(String uuid) {
		
	}

	public void afterUpload(String uuid) {
		
	}

}
