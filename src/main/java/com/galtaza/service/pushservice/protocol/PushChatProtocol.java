/*
 * Chat push payload for cmd 122 with getters and setters. parseBinary fills only the sender nick,
 * uid, message id and text; msgType, avatar, sex and timeStamp change only through their setters.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushChatProtocol implements Protocol{

	private String fromNick;
	private String fromUid;
	private String chatmsg;
	private String cmd;
	private String msgId;
	private String msgType;
	private String avatar;
	private int sex;
	private String timeStamp;
	
	/**
	 * Sets cmd to 122 on each call; the cmd field is assigned nowhere else.
	 */
	public String getCmd() {
		cmd = "122";
		return cmd;
	}
	
	public String getChatmsg() {
		return chatmsg;
	}

	public String getFromNick() {
		return fromNick;
	}

	public String getFromUid() {
		return fromUid;
	}
	
	public String getMsgId() {
		return msgId;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getAvatar(){
		return avatar;
	}
	
	public int getSex(){
		return sex;
	}
	
	public String getTimeStamp(){
		return timeStamp;
	}
	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public void setFromNick(String fromNick) {
		this.fromNick = fromNick;
	}

	public void setChatmsg(String chatmsg) {
		this.chatmsg = chatmsg;
	}
	
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public void setMsgType(String type) {
		this.msgType = type;
	}
	
	public void setAvatar(String av){
		this.avatar = av;
	}
	
	public void setSex(int sex){
		this.sex = sex;
	}

	public void setTimeStamp(String timeStamp){
		this.timeStamp = timeStamp;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			// Malformed JSON throws before any field is assigned, so a failed parse leaves every
			// field as it was.
			detail = new JSONObject(json);
			if (detail.has("nick")) {
				fromNick = detail.optString("nick");
			}
			if(detail.has("from")){
				fromUid = detail.optString("from");	
			}
			// The message id comes from key iid and the text from key desc.
			if (detail.has("iid")) {
				msgId = detail.optString("iid");
			}
			if (detail.has("desc")) {
				chatmsg = detail.optString("desc");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
