/*
 * Runs on the IntentService worker thread to ask the server for the first page of contacts, with
 * pageSize 50, and apply the result to the chat store. onHandleIntent looks up the services and
 * sends the request only when a profile exists. The reply arrives in onReponse, which keeps or
 * deletes each contact's session by groupId and then broadcasts to the message box.
 * AgentApplication.soundOn is set true when work starts and false when the matching reply arrives.
 */
package com.galtaza.service.chat;

import android.app.IntentService;
import android.content.Intent;

import com.galtaza.activity.AgentApplication;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.file.FileDownloader;
import com.galtaza.service.login.ProfileManager;
import com.galtaza.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAllContacts extends IntentService implements ResponseCallback {

    private ProfileManager session;
    private final int pageSize = 50;
    private HttpRequestSender serverConfig;
    protected FileDownloader downloadService;
    /**
     * Handle returned by sendRequestWithParams; only a reply whose key equals it is processed.
     */
    private Object requestId;

    public UpdateAllContacts() {

        super("com.galtaza.service.chat.updateAllContacts");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        session = ServiceLocator.getInstance(this.getApplicationContext()).getUserInfoProvider();
        serverConfig = ServiceLocator.getInstance(this.getApplicationContext()).getHttpSession();
        downloadService = ServiceLocator.getInstance(this.getApplicationContext()).getFileIndex();
        AgentApplication.soundOn = true;

        if (session.getProfile() != null) {
            requestContacts();
        }
    }

    public synchronized void requestContacts() {

        // Nothing is sent while AgentApplication.vibrateOn is false, and in that case requestId
        // keeps its previous value.
        if (AgentApplication.vibrateOn) {
            StringBuilder url = new StringBuilder();
            url.append("mod=msg&func=get_contacts");
            url.append("&bottle_new=1");
            url.append("&page=1");
            url.append("&pageSize=").append(pageSize);
            // Only page 1 is requested, so the parameters read
            // mod=msg&func=get_contacts&bottle_new=1&page=1&pageSize=50.
            requestId = serverConfig.sendRequestWithParams(this, new String[] { "cmiajax/?", url.toString() }, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    }

    @Override
    public synchronized void onReponse(Object key, InputStream isData) throws IOException {

        // requestContacts and this method are synchronized, so a quick reply waits until its id
        // is recorded. The body is read fully before the key check, so replies to other requests
        // are drained too.
        byte[] datas = CommonUtils.readBytes(isData);
        String tmp = new String(datas);
        if (key.equals(requestId)) {
            serverConfig.cancelRequest(key);
            AgentApplication.soundOn = false;
            try {
                JSONObject result = new JSONObject(tmp);
                int retCode = result.optInt("retcode");
                String alldata = result.optString("data");
                // Both checks are needed to go on: retcode 1 with an empty data string sends no
                // broadcast at all, and neither does any other retcode.
                if (retCode == 1 && !CommonUtils.isEmpty(alldata)) {
                    JSONArray array = result.optJSONArray("data");
                    if (array.length() > 0) {
                        ChatManager chatRepository = ServiceLocator.getInstance(this.getApplicationContext())
                                .getChatManager();
                        for (int i = 0; i < array.length(); i++) {
                            String resultStr = array.optString(i);
                            JSONObject jb = new JSONObject(resultStr);
                            ChatListItem cli = null;
                            // An entry without "allmsg" is handled; one whose "allmsg" is 0 or
                            // less is skipped.
                            if (!jb.has("allmsg") || jb.optInt("allmsg") > 0) {
                                cli = ChatJsonParser.parseChatListItem(resultStr, getApplicationContext());
                                // Only groupId 1 or 4 keeps a session. Any other group has its
                                // session removed both by chat id and by user id, using the same
                                // chatId.
                                if (cli.groupId != 1 && cli.groupId != 4) {
                                    chatRepository.deleteSession(cli.chatId);
                                    chatRepository.deleteSessionByUid(cli.chatId);
                                } else {
                                    // The chat row is written only when a thumbnail is present,
                                    // but offline messages from the entry's "msg" field are stored
                                    // either way.
                                    if (cli != null && cli.thumb != null) {
                                        chatRepository.insertChat(cli, cli.thumb);
                                    }
                                    ChatJsonParser.storeOfflineMessages(this, array.optJSONObject(i).optString("msg"));
                                }
                            }
                        }
                        // Sent after the whole array is processed, so the message box refreshes
                        // once; an empty array instead tells it to stop its progress bar.
                        CommonUtils.sendActionBroadcast(getApplicationContext(), "com.galtaza.activity.message.messageBox",
                                "updateInfo");
                    } else {
                        CommonUtils.sendActionBroadcast(getApplicationContext(), "com.galtaza.activity.message.messageBox",
                                "cancelProgressbar");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFileDownloaded(Object key, InputStream isData) throws IOException {

    }
}
