/*
 * Holds the sender nick, uid, title and time of a cmd 130 profile push; MyPushProfileClient copies
 * all of them except the time into stored items.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushProfileProtocol implements Protocol{

	public String fromNick;
	public String fromUid;
	/**
	 * Starts empty rather than null, so a push without a title still stores an empty string.
	 */
	public String title="";//消息标题
	public String timeStamp;
	
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "130";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			detail = new JSONObject(json);
			if (detail.has("nick")) {
				fromNick = detail.optString("nick");
			}
			// Unlike the other payloads, this one reads the uid from key uid and the time from key
			// time.
			if(detail.has("uid")){
				fromUid = detail.optString("uid");	
			}
			if(detail.has("title")){
				title = detail.optString("title");	
			}
			if (detail.has("time")) {
				timeStamp = detail.optString("time");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
