/*
 * Contract for filling a given object from an input stream.
 */
package com.galtaza.service.file;

import java.io.InputStream;

public interface StreamReader {
	
	public void readFrom(Object obj, InputStream ins);
}
