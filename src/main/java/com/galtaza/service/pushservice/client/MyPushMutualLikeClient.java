/*
 * Handles pushes of kind "126" by broadcasting the message-box count update action and then saving
 * a push message with the sender's nickname and uid; no chat session or message is created.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushMutualLikeProtocol;
import com.galtaza.util.CommonUtils;

public class MyPushMutualLikeClient implements MyPushListener {
	private Context mContext;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// init sets the context both steps use, so it must run before any push; the contains check
		// stops duplicate registration.
		if (!ss.listeners.contains("126", this)) {
			ss.registerListener("126", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		PushMutualLikeProtocol cp = (PushMutualLikeProtocol) p;
		// 发出更新消息数量标记
		CommonUtils.sendActionBroadcast(mContext,
				"com.galtaza.activity.message.messageBox", "updateCount");
		PushMsgItem item = new PushMsgItem();
		item.cmd = "126";
		item.nick = cp.nickname;
		item.uid = cp.fromUid;
		MyPushUtils.savePushMsg(mContext, item);
	}
}
