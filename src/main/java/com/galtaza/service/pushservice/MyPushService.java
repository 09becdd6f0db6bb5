package com.galtaza.service.pushservice;

import android.content.Context;

import com.baidu.android.pushservice.PushManager;
import com.galtaza.service.pushservice.protocol.Protocol;
import com.galtaza.service.pushservice.protocol.ProtocolFactory;
import com.galtaza.util.ConcurrentMultiMap;

import java.util.Set;

/**
 * The push hub: starts the push service's work, and hands each message it delivers, parsed by
 * ProtocolFactory, to the listeners registered for the message's command.
 */
public class MyPushService {
	public ConcurrentMultiMap<String, MyPushListener> listeners = new ConcurrentMultiMap<String, MyPushListener>();
	protected Context context;

	public void init(Context context) {
		this.context = context;
	}

	public void registerListener(String cmd, MyPushListener listener) {
		listeners.put(cmd, listener);
	}

	/**
	 * The push service answers through MyPushMessageReceiver: it binds the channel, then delivers
	 * the messages. Login type 0 is by API key; the stand-in of the service asks for none.
	 */
	public void startPushService() {
		PushManager.startWork(context, 0, null);
	}

	/**
	 * A message that is no JSON or has an unknown command reaches no listener.
	 */
	public void onMessage(String json) {
		Protocol p = ProtocolFactory.getInstance().parseRawMessage(json);
		Set<MyPushListener> set = p == null ? null : listeners.getValues(p.getCmd());
		if (set != null) {
			for (MyPushListener listener : set) {
				listener.onDataReceived(p);
			}
		}
	}
}
