package com.galtaza;

/**
 * Application configuration
 */
public final class AppConfig {

	/**
	 * True if this is a debug version.
	 */
	public static final boolean DEBUG = true;
	
}
