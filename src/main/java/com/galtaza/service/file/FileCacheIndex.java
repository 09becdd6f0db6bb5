/*
 * Serializable snapshot of the cache tracker's running byte total and its ordered list of file
 * records.
 */
package com.galtaza.service.file;

import java.io.Serializable;
import java.util.List;

public class FileCacheIndex   implements Serializable{

	private static final long serialVersionUID = -653618247875550322L;

	public long total;
	
	public List<FileRecord<String>> records;
}
