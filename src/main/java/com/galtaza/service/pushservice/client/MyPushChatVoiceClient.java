/*
 * Handles pushes of kind "128", which name a contact uid and a message id: it finds the stored
 * chat message by that id, marks it acknowledged and tells the contact's session about the change.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.chat.ChatContact;
import com.galtaza.service.chat.ChatItem;
import com.galtaza.service.chat.ChatManager;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.PushChatVoiceProtocol;

public class MyPushChatVoiceClient implements
		MyPushListener {
	private Context mContext;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// Registers only once for "128", however often init runs.
		if (!ss.listeners.contains("128", this)) {
			ss.registerListener("128", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {
		PushChatVoiceProtocol cp = (PushChatVoiceProtocol) p;
		// 发出ui通知
		ChatManager chatManager = ServiceLocator.getInstance(mContext)
				.getChatManager();
		// The session is fetched before knowing the message exists; only a found message uses it.
		ChatContact chatContact = chatManager.getSession(cp.uid);
		ChatManager chatRepository = ServiceLocator.getInstance(mContext)
				.getChatManager();
		ChatItem ci = chatRepository.getChatMessageById(cp.iid);
		// An id with no stored message leaves everything unchanged.
		if (ci != null) {
			ci.setAck(1);
			// The item is marked first, then marked acknowledged in the store (removeMessage keeps
			// it), then passed to the contact as an update.
			chatRepository.removeMessage(ci.getMsgId());
			chatContact.notifyChatItemUpdate(ci, mContext);
		}
	}
}
