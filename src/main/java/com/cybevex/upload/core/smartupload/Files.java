/*
 * Keeps file parts in addFile order; getFile throws IndexOutOfBoundsException for an index outside
 * them.
 */
package com.cybevex.upload.core.smartupload;

import java.util.ArrayList;
import java.util.List;

/**
 * multipart表单中的文件部分，按提交顺序排列
 */
public class Files {

	private List<File> files = new ArrayList<File>();

	void addFile(File file) {
		files.add(file);
	}

	public File getFile(int index) {
		return files.get(index);
	}
}
