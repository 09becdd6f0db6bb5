/*
 * Turns a push of kind "120" into the user-offline event on the app's event bus; the push content
 * is ignored.
 */
package com.galtaza.service.pushservice.client;

import android.content.Context;

import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.pushservice.MyPushListener;
import com.galtaza.service.pushservice.MyPushService;
import com.galtaza.service.pushservice.protocol.Protocol;

public class MyPushOfflineClient implements MyPushListener {
	private Context mContext;
	private EventBus eventBroadcaster;

	public void init(Context ctx, final MyPushService ss) {
		this.mContext = ctx;
		// The bus is fetched once in init, so init must run before the first push.
		eventBroadcaster = ServiceLocator.getInstance(mContext)
				.getEventDispatcher();
		if (!ss.listeners.contains("120", this)) {
			ss.registerListener("120", this);
		}
	}

	@Override
	public void onDataReceived(Protocol p) {

		// 下线
		submitLogout();
	}

	private void submitLogout() {
		eventBroadcaster.dispatch(this,
				"com.galtaza.service.CommonEventNames.GALTAZA_USER_OFFLINE");

	}

}
