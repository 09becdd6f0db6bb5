/*
 * Saves cmd 134 pushes: once init has registered this listener and kept the Context, each
 * PushSquareProtocol becomes a PushMsgItem carrying its desc and, as show_title, its title, then
 * is stored through MyPushUtils.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushSquareProtocol;

public class MyPushSquareClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("134", this) ) {
			pushService.registerListener("134", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		PushSquareProtocol cp = (PushSquareProtocol) protocol;
		//消息入库
		PushMsgItem item = new PushMsgItem();
		// Only cmd, desc and show_title are set; no sender fields are filled for this code.
		item.cmd = "134";
		item.desc = cp.desc;
		item.show_title = cp.title;
		MyPushUtils.savePushMsg(mContext, item);
	}

}
