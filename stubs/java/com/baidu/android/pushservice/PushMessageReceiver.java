package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Baidu Cloud Push's PushMessageReceiver: the app's push receiver extends it and gets
 * each message that PushManager delivers.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(PushManager.EXTRA_MESSAGE));
        }
    }

    public abstract void onMessage(Context context, String message);
}
