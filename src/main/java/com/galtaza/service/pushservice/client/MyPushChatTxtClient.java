/*
 * Handles pushes of kind "127" by clearing the stored chat messages for the pushed uid and then
 * asking that uid's session to refresh, so the refresh follows the clearing.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushChatTxtProtocol;

public class MyPushChatTxtClient implements MyPushListener {
	private Context mContext;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// The contains check keeps repeated init calls from adding this client twice.
		if (!ss.listeners.contains("127", this)) {
			ss.registerListener("127", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		PushChatTxtProtocol cp = (PushChatTxtProtocol) p;
		ChatManager chatRepository = ServiceLocator.getInstance(mContext)
				.getChatManager();
		chatRepository.clearMessages(cp.uid);
		// 发出更新聊天记录通知
		ChatManager chatManager = ServiceLocator.getInstance(mContext)
				.getChatManager();
		ChatContact chatContact = chatManager.getSession(cp.uid);
		chatContact.notifyRefresh(cp.uid, mContext);
	}
}
