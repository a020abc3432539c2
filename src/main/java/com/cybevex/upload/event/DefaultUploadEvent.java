/*
 * Completion handler that moves a finished upload out of the temp area to the destination
 * directory, named after the client's original file name. It finds the file record and the
 * directories through UploadServlet's static state.
 */
package com.cybevex.upload.event;

import com.cybevex.upload.server.FileInformation;
import com.cybevex.upload.server.UploadServlet;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultUploadEvent extends EmptyUploadEvent{

	private static final Log log = LogFactory.getLog(DefaultUploadEvent.class);

	/**
	 * 上传文件成功执行的方法
	 */
	@Override
	public void afterUpload(String uuid) {
		log.debug("after upload is running,uuid:" + uuid);
		renameUploadFile(uuid);
	}
	
	public void renameUploadFile(String uuid) {
		// The uuid must still be registered in UploadServlet's map.
		FileInformation information = UploadServlet.getInformation(uuid);
		File file = new File(information.getTempFileName());
		String destFilePath = UploadServlet.getTempDir();
		// If destDir is unset or blank, the file stays in tempDir but is renamed.
		if(UploadServlet.getDestDir()!=null && !"".equals(UploadServlet.getDestDir().trim()))
		{
			destFilePath = UploadServlet.getDestDir();
		}
		// Only the last path component of the client's name is kept, so "../x/report.txt" becomes
		// "report.txt" inside the target directory.
		File destFile = new File(destFilePath, new File(information.getOriginalFileName()).getName());
		// A failed move is only logged, and the file remains at its recorded path.
		if(!file.renameTo(destFile)) {
			log.error("move upload file to " + destFile + " error!");
		}
	}
}
