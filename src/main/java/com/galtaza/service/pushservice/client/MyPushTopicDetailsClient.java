/*
 * Saves cmd 133 pushes: after init registers this listener and keeps the Context, each
 * PushTopicDetailsProtocol becomes a PushMsgItem with desc, title as show_title, and topic_id,
 * stored through MyPushUtils.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushTopicDetailsProtocol;

public class MyPushTopicDetailsClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("133", this) ) {
			pushService.registerListener("133", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		PushTopicDetailsProtocol cp = (PushTopicDetailsProtocol) protocol;
		//消息入库
		PushMsgItem item = new PushMsgItem();
		item.cmd = "133";
		item.desc = cp.desc;
		item.show_title = cp.title;
		// Besides cmd, topic_id is what distinguishes these items from cmd 134 square items, which
		// set the same desc and show_title.
		item.topic_id= cp.topic_id;
		MyPushUtils.savePushMsg(mContext, item);
	}

}
