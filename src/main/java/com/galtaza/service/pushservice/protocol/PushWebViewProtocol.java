package com.galtaza.service.pushservice.protocol;

import com.galtaza.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushWebViewProtocol implements Protocol {
    private String cmd;

    public String url;
    /**
     * Starts empty, so a payload without "title" yields "" here, while url and timeStamp stay
     * null.
     */
    public String title = "";
    public String timeStamp;

    @Override
    public String getCmd() {
        cmd = "131";
        return cmd;
    }

    @Override
    public void parseBinary(String response) {
        try {
            // The raw payload is logged before parsing, so malformed JSON still appears in the
            // log.
            Logger.verbose("demo-test", "PushWebViewProtocol:" + response);
            JSONObject datas = new JSONObject(response);
            if(datas.has("time")){
                timeStamp = datas.optString("time");
            }
            if(datas.has("url")){
                url = datas.optString("url");
            }
            if(datas.has("title")){
                title = datas.optString("title");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
