/*
 * Holds what one upload POST carries: the upload's uuid, name and declared size, the parsed file
 * parts, a zip flag, and a chunk's start offset, end offset and length. It only stores values;
 * nothing here checks them against each other.
 */
package com.cybevex.upload.server;

import com.cybevex.upload.core.smartupload.Files;

/**
 * 一次POST请求带来的参数
 */
public class SmartUploadParameter {

	private String uuid;

	private String uploadFileName;

	/**
	 * Wrapper types let size, offsets and length stay null when unset, while zip defaults to
	 * false.
	 */
	private Long fileSize;

	private Files files;

	private boolean zip;

	private Long startOffset;

	private Long endOffset;

	private Integer length;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Files getFiles() {
		return files;
	}

	public void setFiles(Files files) {
		this.files = files;
	}

	public boolean isZip() {
		return zip;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public Long getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(Long startOffset) {
		this.startOffset = startOffset;
	}

	public Long getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(Long endOffset) {
		this.endOffset = endOffset;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}
}
