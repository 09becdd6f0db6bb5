package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Baidu Cloud Push's PushMessageReceiver: the app's push receiver extends it, learns
 * its channel from onBind (the channel id serves as the user id too) and gets each message that
 * PushManager delivers.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(PushManager.EXTRA_MESSAGE));
        } else if (PushManager.ACTION_RECEIVE.equals(intent.getAction())) {
            String channelId = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
            onBind(context, 0, context.getPackageName(), channelId, channelId, null);
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
        String requestId);

    public abstract void onMessage(Context context, String message);
}
