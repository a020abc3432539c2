/*
 * Builds the list of FileInformation records for a submitted form. It reads upload uuids from
 * hidden fields and looks each one up in UploadServlet's shared map. Two overloads run the same
 * indexed scan, one on a servlet request and one on a parsed multipart Request; a third reads a
 * single multi-valued field. uploadCallback fires afterUpload again for a record whose file still
 * exists.
 */
package com.cybevex.upload.server;

import com.cybevex.upload.core.Constant;
import com.cybevex.upload.core.smartupload.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadHelper {
	
	private static final Log log = LogFactory.getLog(UploadHelper.class);
	
	public UploadHelper() {
	}
	
	/**
	 * Reads fileHidden0, fileHidden1, and so on until the first missing or empty field, then does
	 * the same for fileHidden-1, fileHidden-2. A gap ends a scan: with fields 0, 1 and 3 present,
	 * only 0 and 1 are read.
	 */
	public static List<FileInformation> getFileInformations(HttpServletRequest request) {
		List<FileInformation> informations = new ArrayList<FileInformation>();
		int index = 0;
		while(true) {
			String uuid = request.getParameter(Constant.FILE_HIDDEN_NAME + index);
			log.debug("uuid is " + uuid);
			if(uuid == null || uuid.equals("")) {
				break;
			}
			addInformation(informations, uuid);
			index ++;
		}
		
		// The negative sequence starts at -1 because index 0 belongs to the first loop.
		int modifyIndex = -1;
		while(true) {
			String uuid = request.getParameter(Constant.FILE_HIDDEN_NAME + modifyIndex);
			log.debug("uuid is " + uuid);
			if(uuid == null || uuid.equals("")) {
				break;
			}
			addInformation(informations, uuid);
			modifyIndex --;
		}
		log.debug("upload file's size is " + informations.size());
		return informations;
	}
	
	/**
	 * Same two-direction scan, applied to the fields of a parsed multipart Request.
	 */
	public static List<FileInformation> getFileInformations(Request request) {
		List<FileInformation> informations = new ArrayList<FileInformation>();
		int index = 0;
		while(true) {
			String uuid = request.getParameter(Constant.FILE_HIDDEN_NAME + index);
			log.debug("uuid is " + uuid);
			if(uuid == null || uuid.equals("")) {
				break;
			}
			addInformation(informations, uuid);
			index ++;
		}
		
		int modifyIndex = -1;
		while(true) {
			String uuid = request.getParameter(Constant.FILE_HIDDEN_NAME + modifyIndex);
			log.debug("uuid is " + uuid);
			if(uuid == null || uuid.equals("")) {
				break;
			}
			addInformation(informations, uuid);
			modifyIndex --;
		}
		log.debug("upload file's size is " + informations.size());
		return informations;
	}
	
	public static List<FileInformation> getNoIndexFileInformations(Request request) {
		List<FileInformation> informations = new ArrayList<FileInformation>();
		// Expects the bare fileHidden field to be present. Empty values and uuids without a record
		// are skipped.
		String[] uuidArray = request.getParameterValues(Constant.FILE_HIDDEN_NAME);
		for(String uuid : uuidArray) {
			log.debug("uuid = " + uuid);
			if(uuid == null || uuid.equals("")) {
				continue;
			}
			FileInformation information = UploadServlet.getInformation(uuid);
			if(information != null)
			{
				informations.add(information);
			}
		}
		return informations;
	}
	
	/**
	 * Unknown uuids are skipped without notice, so the list can be shorter than the number of
	 * fields read.
	 */
	private static void addInformation(List<FileInformation> informations ,String uuid) {
		FileInformation fileInformation = UploadServlet.getInformation(uuid);
		if(fileInformation != null) {
			informations.add(fileInformation);
		}
	}
	
	/**
	 * Fires only if the file at the record's current path exists. After DefaultUploadEvent has
	 * moved that file, a repeat call does nothing.
	 */
	public static void uploadCallback(FileInformation information) {
		File tempFile = new File(information.getTempFileName());
		if(tempFile.exists()) {
			UploadServlet.getUploadEvent().afterUpload(information.getUuid());
		}
	}
}
