package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Baidu Cloud Push's PushManager (a push service that can't be had here). Between
 * startWork and stopWork, a caller on this machine hands a message to deliver, and it reaches the
 * app's PushMessageReceiver as a broadcast, as the service's own would. The app's manifest names
 * that receiver with an intent filter for ACTION_MESSAGE.
 */
public class PushManager {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String EXTRA_MESSAGE = "message_string";

    private static volatile boolean working;

    public static void startWork(Context context, int loginType, String apiKey) {
        working = true;
    }

    public static void stopWork(Context context) {
        working = false;
    }

    /** Sends message to the app; returns false, sending nothing, while push work is stopped. */
    public static boolean deliver(Context context, String message) {
        if (!working) {
            return false;
        }
        Intent intent = new Intent(ACTION_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
        return true;
    }
}
