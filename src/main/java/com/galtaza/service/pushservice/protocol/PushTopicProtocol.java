package com.galtaza.service.pushservice.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTopicProtocol implements Protocol {

    private String cmd;
    public int type;       //通知点击操作类型(0:无动作,1:查看历史消息,2:好友进去会话,3:公用进入会话,4:公用群聊) String

    public String nickName;     //帐号昵称String

    @Override
    public String getCmd() {
        // Command code 132.
        cmd = "132";
        return cmd;
    }

    @Override
    public void parseBinary(String response) {
        try {
            JSONObject datas = new JSONObject(response);
            if(datas.has("type")){
                // type stays 0 (no action) when the key is absent; optInt also gives 0 for a
                // non-numeric value.
                type = datas.optInt("type");
            }
            if(datas.has("nick")){
                nickName = datas.optString("nick");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
