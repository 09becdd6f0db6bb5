package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTopicDetailsProtocol implements Protocol {

    private String cmd;

    public String topic_id;    //查看话题的id
    public String desc;     //描述内容String
    public String title;  //标题String

    @Override
    public String getCmd() {
        // Command code 133. It reads the same keys as the square push plus "subjectid", which
        // becomes topic_id.
        cmd = "133";
        return cmd;
    }

    @Override
    public void parseBinary(String response) {
        try {
            // Malformed JSON is only logged, and absent keys leave fields as they were.
            JSONObject datas = new JSONObject(response);
            if(datas.has("subjectid")){
                topic_id = datas.optString("subjectid");
            }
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
