package com.galtaza.service.pushservice;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.galtaza.service.ServiceLocator;

/**
 * The app's receiver of the push service: binds the channel to the user on the server
 * (push/set_pushid) and hands each message to MyPushService.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		if (errorCode == 0) {
			ServiceLocator.getInstance(context).getUserStore().bindPush(channelId, userId);
		}
	}

	@Override
	public void onMessage(Context context, String message) {
		ServiceLocator.getInstance(context).getPushService().onMessage(message);
	}
}
