/*
 * Stores profile push messages (cmd 130): init registers this listener with MyPushService under
 * 130, and each delivered PushProfileProtocol is copied into a PushMsgItem and saved through
 * MyPushUtils with the Context kept by init, so init must run first.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushProfileProtocol;

public class MyPushProfileClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("130", this) ) {
			pushService.registerListener("130", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		// ProtocolFactory builds PushProfileProtocol for code 130, so this cast holds for messages
		// routed by that code.
		PushProfileProtocol cp = (PushProfileProtocol) protocol;
		//消息入库
		PushMsgItem item = new PushMsgItem();
		item.cmd = "130";
		item.nick = cp.fromNick;
		item.uid = cp.fromUid;
		item.title = cp.title;
		MyPushUtils.savePushMsg(mContext, item);
	}

}
