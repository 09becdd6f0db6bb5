/*
 * Stores each push of kind "129" as a saved push message holding only its content and title, with
 * no sender fields; init sets the context and registers the client, so it must run before any push
 * arrives.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushCallDefinedProtocol;

public class MyPushCallDefinedClient implements
		MyPushListener {
	private Context mContext;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// The contains check keeps a repeated init from registering this client twice for "129".
		if (!ss.listeners.contains("129", this)) {
			ss.registerListener("129", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		PushCallDefinedProtocol cp = (PushCallDefinedProtocol) p;
		// response to client
		PushMsgItem item = new PushMsgItem();
		item.cmd = "129";
		item.content = cp.content;
		item.show_title = cp.title;
		MyPushUtils.savePushMsg(mContext, item);

	}

}
