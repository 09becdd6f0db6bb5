/*
 * Receives the affected contact and an event name from MessageDispatcher.dispatch.
 */
package com.galtaza.service.chat;

public interface MessageListener {
	/**
	 * @param msg
	 * 消息事件名
	 * **/
	public void handleMsg(ChatContact mContact,String msg);
}
