/*
 * Mutable record of one upload: its uuid, the client's file name, the temporary file name, the
 * declared size and a completion flag. The tests look it up through UploadServlet.getInformation,
 * and a finished upload lands in the destination folder under originalFileName.
 */
package com.cybevex.upload.server;

/**
 * 一次上传的信息，以uuid为键保存在UploadServlet中
 */
public class FileInformation {

	private String uuid;

	private String originalFileName;

	private String tempFileName;

	private long fileSize;

	private boolean completed;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getTempFileName() {
		return tempFileName;
	}

	public void setTempFileName(String tempFileName) {
		this.tempFileName = tempFileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
