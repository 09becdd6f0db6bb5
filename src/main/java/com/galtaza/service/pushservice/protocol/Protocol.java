/*
 * Push payload contract: getCmd gives the code, parseBinary fills fields from JSON text.
 */
package com.galtaza.service.pushservice.protocol;

public abstract interface Protocol {
	public abstract String getCmd();
	
	public abstract void parseBinary(String json);

}
