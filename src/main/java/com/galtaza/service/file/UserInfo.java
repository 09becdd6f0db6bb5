/*
 * Serializable holder for a single long timestamp.
 */
package com.galtaza.service.file;

import java.io.Serializable;

public class UserInfo implements Serializable {
	
	private static final long serialVersionUID = -763618247875550322L;
	
	public long timestamp;
}
