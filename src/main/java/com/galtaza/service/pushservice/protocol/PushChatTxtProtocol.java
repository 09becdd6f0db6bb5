/*
 * Reads the sender uid of a cmd 127 text-chat push from key from, logging the raw JSON first.
 */
package com.galtaza.service.pushservice.protocol;

import com.galtaza.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushChatTxtProtocol implements Protocol{
	
	protected String cmd;

	public String uid;
	

	@Override
	public String getCmd() {
		cmd = "127";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			// Logged before parsing, so malformed input still shows up in the log.
			Logger.warn("push-test", "PushChatTxtProtocol----" + "data:" + json);
			detail = new JSONObject(json);
			if (detail.has("from")) {
				uid = detail.optString("from");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
