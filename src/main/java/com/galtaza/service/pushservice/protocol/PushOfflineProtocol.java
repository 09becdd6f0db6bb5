/*
 * Carries only the cmd code 120; parseBinary ignores its input.
 */
package com.galtaza.service.pushservice.protocol;

/**
 * 类说明：离线消息推送
 * 
 */
public class PushOfflineProtocol implements Protocol{
	
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "120";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {}

}
