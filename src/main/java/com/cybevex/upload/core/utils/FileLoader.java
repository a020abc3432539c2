/*
 * Reads classpath resources as bytes or text, named relative to FileLoader's package unless the
 * name starts with a slash.
 */
package com.cybevex.upload.core.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 读取classpath中的资源文件
 */
public class FileLoader {

	private static final Log log = LogFactory.getLog(FileLoader.class);

	public static byte[] loadFileAsStream(String fileName) throws IOException {
		InputStream in = FileLoader.class.getResourceAsStream(fileName);
		// A missing resource becomes FileNotFoundException, so every failure reaches callers as an
		// IOException.
		if(in == null) {
			throw new FileNotFoundException(fileName);
		}
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 资源不存在或读取失败时返回null
	 */
	public static String loadFileAsString(String fileName, String charset) {
		// An unknown charset raises UnsupportedEncodingException, itself an IOException, so it is
		// also logged and turned into null.
		try {
			return new String(loadFileAsStream(fileName), charset);
		} catch (IOException e) {
			log.error("load file " + fileName + " error!", e);
			return null;
		}
	}
}
