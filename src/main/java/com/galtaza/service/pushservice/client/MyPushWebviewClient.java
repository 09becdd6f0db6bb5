/*
 * Saves cmd 131 pushes: once init has registered this listener and kept the Context, each
 * PushWebViewProtocol is copied into a PushMsgItem with its url and title and stored through
 * MyPushUtils; no broadcast is sent for this code.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.MyPushUtils;
import com.galtaza.service.pushservice.PushMsgItem;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushWebViewProtocol;

public class MyPushWebviewClient implements MyPushListener{

	private Context mContext;

	public void init(Context context, MyPushService pushService) {
		mContext = context;
		if ( !pushService.listeners.contains("131", this) ) {
			pushService.registerListener("131", this);
		}
	}

	@Override
	public void onDataReceived(Protocol protocol) {
		PushWebViewProtocol cp = (PushWebViewProtocol) protocol;
		//消息入库
		PushMsgItem item = new PushMsgItem();
		item.cmd = "131";
		// url and title are the only payload fields kept; sender fields stay unset.
		item.url = cp.url;
		item.title = cp.title;
		MyPushUtils.savePushMsg(mContext, item);

	}

}
