/*
 * Serializable cache entry holding a generic file name, an accumulated length and a modification
 * time, all nullable.
 */
package com.galtaza.service.file;

import java.io.Serializable;

public class FileRecord<T> implements Serializable {
	
	private static final long serialVersionUID = -2091276068308555819L;
	
	public Long length;

	public T fileName;

	public Long modifiedTime;
}
