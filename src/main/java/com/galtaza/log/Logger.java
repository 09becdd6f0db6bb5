/*
 * Logging facade whose five level methods take a tag and a message and do nothing with them.
 */
package com.galtaza.log;

public class Logger {
	
	public static void verbose(String tag, String msg) {
	}
	
	public static void debug(String tag, String msg) {
	}
	
	public static void info(String tag, String msg) {
	}
	
	public static void warn(String tag, String msg) {
	}
	
	public static void error(String tag, String msg) {
	}
	
}
