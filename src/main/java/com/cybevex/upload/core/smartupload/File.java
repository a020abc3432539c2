/*
 * Wraps the bytes of one uploaded file part; getByteArray hands back that same array.
 */
package com.cybevex.upload.core.smartupload;

/**
 * multipart表单中的一个文件部分
 */
public class File {

	private byte[] data;

	File(byte[] data) {
		this.data = data;
	}

	public int getSize() {
		return data.length;
	}

	public byte[] getByteArray() {
		return data;
	}
}
