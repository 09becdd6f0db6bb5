/*
 * Holds nick, sender uid, timer and content from a push whose getCmd reports 200; each is set only
 * when its key exists. ProtocolFactory maps 200 to PushMutualLikeProtocol instead, so
 * parseRawMessage does not create this class.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDefinedProtocol implements Protocol{
	

	public String fromNick;
	public String fromUid;
	public String timeStamp;
	public String content;
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "200";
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
			if(detail.has("from")){
				fromUid = detail.optString("from");	
			}
			if (detail.has("timer")) {
				timeStamp = detail.optString("timer");
			}
			if (detail.has("content")) {
				content = detail.optString("content");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
