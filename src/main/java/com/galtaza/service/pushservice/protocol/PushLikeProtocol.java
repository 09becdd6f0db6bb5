/*
 * Holds the sender nick, uid, timer and feed id of a cmd 124 like push; absent keys leave their
 * fields at null or 0.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLikeProtocol implements Protocol{
	
	public String fromNick;
	public String fromUid;
	public String timeStamp;
	public int feedId;
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "124";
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
			if (detail.has("feedid")) {
				// optInt yields 0 when feedid is not a number; a numeric string such as "12" is
				// converted to 12.
				feedId = detail.optInt("feedid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
