package com.galtaza.service.pushservice.protocol;

import com.galtaza.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSystemProtocol implements Protocol {
    private String cmd;

    public String fromUid;    //"from" : 10001 /* 消息发送者的uid，LONG */
    public String fromNick;
    public String msgId;      //"iid" : "10001:1390891859" /* 消息的唯一ID，STRING */
    public String timeStamp;  //"timer" : 1390491859500 /* 消息发送事件,POSIX time+ms/Long,STRING */


    @Override
    public String getCmd() {
        // Command code 123. A payload without "from" leaves fromUid and fromNick null.
        cmd = "123";
        return cmd;
    }

    @Override
    public void parseBinary(String response) {
        try {
            JSONObject datas = new JSONObject(response);
            if(datas.has("from")){
                // optInt yields 0 when "from" is not numeric, so fromUid becomes "0".
                int sysUid = datas.optInt("from");
                fromUid=String.valueOf(sysUid);
                fromNick = CommonUtils.getNickByUid(sysUid);
            }
            if(datas.has("iid")){
                msgId =  datas.optString("iid");
            }
            if(datas.has("timer")){
                // optString gives the numeric millisecond value as decimal text, e.g.
                // 1390491859500 becomes "1390491859500".
                timeStamp =  datas.optString("timer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
