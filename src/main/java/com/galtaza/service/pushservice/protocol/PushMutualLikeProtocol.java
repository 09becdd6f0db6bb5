/*
 * Holds the nick, sender uid and timer of a push that ProtocolFactory creates for both cmd 126 and
 * 200, though getCmd always reports 126.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONObject;

public class PushMutualLikeProtocol implements Protocol {
	
	public String nickname;
	public String fromUid;
	public String timeStamp;
	
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "126";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		try {
			JSONObject detail = new JSONObject(json);
			if (detail.has("nick")) {
				nickname = detail.optString("nick");
			}
			if(detail.has("from")){
				fromUid = detail.optString("from");	
			}
			if (detail.has("timer")) {
				timeStamp = detail.optString("timer");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
