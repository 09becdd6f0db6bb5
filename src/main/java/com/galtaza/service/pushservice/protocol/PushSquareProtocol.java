package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSquareProtocol implements Protocol {

    private String cmd;

    public String topic_id;    //查看话题的id
    public String desc;     //描述内容String
    public String title;  //标题String

    @Override
    public String getCmd() {
        // Command code 134. Keys missing from the payload leave fields unchanged; malformed JSON
        // is only logged.
        cmd = "134";
        return cmd;
    }

    @Override
    public void parseBinary(String response) {
        try {
            JSONObject datas = new JSONObject(response);
            if(datas.has("content")){
                desc = datas.optString("content");
            }
            if(datas.has("title")){
                title = datas.optString("title");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
