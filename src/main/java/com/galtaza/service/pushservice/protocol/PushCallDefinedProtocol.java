/*
 * Holds the title and content of a cmd 129 push, which ProtocolFactory builds from that code; each
 * field is set only when its key is present, so missing keys leave it null.
 */
package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushCallDefinedProtocol implements Protocol{
	
	public String content;
	public String title;/*信息标题*/
	private String cmd;

	@Override
	public String getCmd() {
		cmd = "129";
		return cmd;
	}

	@Override
	public void parseBinary(String json) {
		JSONObject detail;
		try {
			detail = new JSONObject(json);
			if (detail.has("content")) {
				content = detail.optString("content");
			}
			if(detail.has("title")){
				title = detail.optString("title");	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
