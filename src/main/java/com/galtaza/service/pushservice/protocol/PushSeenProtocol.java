/*
 * Holds the sender nick, uid and timer of a cmd 125 push; MyPushSeenClient uses only the nick and
 * uid.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSeenProtocol implements Protocol{

	public String fromNick;
	public String fromUid;
	public String timeStamp;
	
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "125";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			// Absent keys, or malformed JSON that throws here, leave the fields as they were, null
			// for a new object.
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
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
