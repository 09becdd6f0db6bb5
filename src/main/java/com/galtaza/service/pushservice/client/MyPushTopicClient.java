/*
 * Handles cmd 132 pushes: with the listener registered and the Context kept by init, each
 * PushTopicProtocol sends an updateCount broadcast to the message box and is saved as a
 * PushMsgItem holding its nickName and type.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.util.CommonUtils;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushTopicProtocol;

public class MyPushTopicClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("132", this) ) {
			pushService.registerListener("132", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		PushTopicProtocol cp = (PushTopicProtocol) protocol;
		//更新消息数目
		CommonUtils.sendActionBroadcast(mContext, "com.galtaza.activity.message.messageBox", "updateCount");
		//入库
		PushMsgItem item = new PushMsgItem();
		item.cmd = "132";
		item.nick = cp.nickName;
		// The protocol's type is stored as topic_comment_type; no uid is set for this code.
		item.topic_comment_type = cp.type;
		MyPushUtils.savePushMsg(mContext, item);
	}

}
