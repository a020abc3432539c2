/*
 * Checked exception for upload-parsing failures; only classes in this package can create it,
 * because the constructor is package-private.
 */
package com.cybevex.upload.core.smartupload;

public class SmartUploadException extends Exception {
	/**
	 * Constructeur de l'exception SmartUpload.
	 *
	 * @param p_strDescription
	 *          Description de l'erreur.
	 */
	SmartUploadException(String p_strDescription) {
		super(p_strDescription);
	}
}
