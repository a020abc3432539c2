/*
 * String constants shared by the upload code: the reply charset, classpath resources, form field
 * names, servlet init-parameter keys, and the suffixes for partial (.tmp) and finished (.dat)
 * uploads.
 */
package com.cybevex.upload.core;

public class Constant {
	
	public static final String CHARSET_NAME = "UTF-8";
	
	public static final String JAVASCRIPT_FILE_NAME = "/com/cybevex/upload/upload.js";
	
	public static final String SMART_UPLOAD_FILE_NAME = "/com/cybevex/upload/SmartUploader_setup.exe";
	
	/**
	 * Used as a prefix: UploadHelper reads it with an index appended (fileHidden0, fileHidden-1)
	 * and also bare as a multi-valued field.
	 */
	public static final String FILE_HIDDEN_NAME = "fileHidden"; 
	
	public static final String FILE_NAME = "file"; 
	
	public static final String DISPLAY_NAME = "断点上传";
	
	public static final String TEMP_DIR = "tempDir";
	
	public static final String DEST_DIR = "destDir";
	
	public static final String FILE_NAME_ENCODING = "fileNameEncoding";
	
	public static final String EVENT_CLASS = "eventClass";
	
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	public static final String FILE_SUFFIX = ".dat";
	
}
