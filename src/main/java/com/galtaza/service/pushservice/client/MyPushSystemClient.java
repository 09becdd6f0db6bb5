/*
 * Handles system pushes (cmd 123) in two steps: onDataReceived broadcasts a count update and, when
 * the push has a msgId, requests the message body through the shared HTTP session; onReponse
 * parses the JSON reply and hands its fields to sendBroad, which saves them as a PushMsgItem. The
 * session and the request handle live in fields between the steps, so only the reply to the latest
 * request is accepted.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.util.CommonUtils;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.callback.HttpRequestSender;
import com.galtaza.service.callback.ResponseCallback;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushSystemProtocol;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class MyPushSystemClient implements ResponseCallback,MyPushListener{
	private Context mContext;
	private HttpRequestSender requestManager;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("123", this) ) {
			pushService.registerListener("123", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		// getMessageContent relies on the session having been set by this line.
		requestManager = ServiceLocator.getInstance(mContext).getHttpSession();
		PushSystemProtocol cp = (PushSystemProtocol) protocol;
		//更新消息数目
		CommonUtils.sendActionBroadcast(mContext, "com.galtaza.activity.message.messageBox", "updateCount");
		// A push without msgId only updates the count; nothing is stored.
		if (!CommonUtils.isEmpty(cp.msgId)) {
			getMessageContent(cp.msgId);
		}		
	}

	public void sendBroad(String nick,String oid,String msgId,String title,String content){
		// Nothing is saved unless msgId, nick and oid are all non-empty; a reply without oid, for
		// example, leaves nick and oid as empty strings and stops here.
		if(CommonUtils.isEmpty(msgId) || CommonUtils.isEmpty(nick) || CommonUtils.isEmpty(oid))
			return;
		PushMsgItem item = new PushMsgItem();
		item.cmd = "123";
		item.nick = nick;
		item.uid = oid;
		item.msgId= msgId;
		item.title = title;
		item.content = content;
		//消息入库
		MyPushUtils.savePushMsg(mContext, item);
	}
	
	/**
	 * 获取消息正文
	 */
	private Object msgContentRequestId;
	public void getMessageContent(String iid){
		// The returned handle identifies the reply in onReponse; for iid 55 the query is
		// mod=msg&func=get_sysmsg&iid=55&autostatus=0.
		msgContentRequestId = requestManager.sendRequestWithParams(
				this,
				new String[]{"cmiajax/?","mod=msg&func=get_sysmsg&iid=" + iid + "&autostatus=0"},
				null,
				"REQUEST_TYPE_DATA",
				"SERVER_TYPE_NORMAL");
	}
	
	@Override
	public void onReponse(Object arg0, InputStream arg1) throws IOException {
		String str = new String(
				CommonUtils.readBytes(arg1));
		JSONObject result;
		// The stream is read in full before this check; replies to any other request, including an
		// earlier one replaced by a newer push, are dropped.
		if( arg0.equals(msgContentRequestId) ){
			requestManager.cancelRequest(arg0);
			try {
				result = new JSONObject(str);
				int retcode = result.optInt("retcode"); 
				// Only retcode 1 with a data value other than the text false reaches sendBroad;
				// every other reply is ignored.
				if(retcode == 1){
					String dataValue = result.optString("data");
					if(!dataValue.equals("false")){
						JSONObject data = result.optJSONObject("data");	
						String title ="";
						String content ="";
						String iid ="";
						String oid ="";//消息发送者uid
						String nick ="";//消息发送者昵称
						if (data.has("title")) {
							title = data.optString("title");
						}
						if (data.has("content")) {
							content = data.optString("content");
						}
						if (data.has("iid")) {
							iid = data.optString("iid");	
						}
						if (data.has("oid")) {
							// oid is read as a number and turned back into text, so 1024 becomes
							// "1024", and the same number is passed to CommonUtils.getNickByUid
							// for the nick.
							int sysUid = data.optInt("oid");
							oid = String.valueOf(sysUid);
							nick = CommonUtils.getNickByUid(sysUid);
						}
						sendBroad(nick,oid,iid,title,content);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onFileDownloaded(Object arg0, InputStream arg1)
			throws IOException {
	}
}
