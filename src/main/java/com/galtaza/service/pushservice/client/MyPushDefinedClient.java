/*
 * Saves each push of kind "200" as a push message holding the sender's nick and uid and the
 * content; init must run first to set the context and register the client.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushDefinedProtocol;

/**
 * 自定义消息事件处理器
 * 
 */
public class MyPushDefinedClient implements
		MyPushListener {
	private Context mContext;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// Skipped when already registered for "200", so a repeated init adds no duplicate.
		if (!ss.listeners.contains("200", this)) {
			ss.registerListener("200", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		PushDefinedProtocol cp = (PushDefinedProtocol) p;
		// response to client
		PushMsgItem item = new PushMsgItem();
		item.cmd = "200";
		item.nick = cp.fromNick;
		item.uid = cp.fromUid;
		item.content = cp.content;
		MyPushUtils.savePushMsg(mContext, item);

	}
}
