/*
 * Handles cmd 125 pushes: after init registers this listener, each PushSeenProtocol sends an
 * updateCount broadcast to the message box and is saved as a PushMsgItem holding only the sender's
 * nick and uid. onDataReceived needs the Context that init stores.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.util.CommonUtils;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushSeenProtocol;

public class MyPushSeenClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		// Skipping registration when already present keeps a repeated init from adding this
		// instance twice under 125.
		if ( !pushService.listeners.contains("125", this) ) {
			pushService.registerListener("125", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		PushSeenProtocol cp = (PushSeenProtocol) protocol;
		//更新消息数目
		CommonUtils.sendActionBroadcast(mContext, "com.galtaza.activity.message.messageBox", "updateCount");
		//消息入库
		PushMsgItem item = new PushMsgItem();
		item.cmd = "125";
		item.nick = cp.fromNick;
		item.uid = cp.fromUid;
		MyPushUtils.savePushMsg(mContext, item);
	}

}
