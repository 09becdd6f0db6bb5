/*
 * Reads the sender uid (key from) and the item id (key iid) of a cmd 128 voice push, logging the
 * raw JSON before parsing.
 */
package com.galtaza.service.pushservice.protocol;

import com.galtaza.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushChatVoiceProtocol implements Protocol{
	public String cmd;
	public String uid;
	public String iid;

	@Override
	public String getCmd() {
		cmd = "128";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			Logger.warn("push-test", "pushChatVoiceProtocol----" + "data:" + json);
			// If the JSON is malformed neither field is set and both stay as they were.
			detail = new JSONObject(json);
			if (detail.has("from")) {
				uid = detail.optString("from");
			}
			if (detail.has("iid")) {
				iid = detail.optString("iid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
