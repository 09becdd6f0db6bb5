package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Baidu Cloud Push's PushManager (a push service that can't be had here). startWork
 * opens a channel on this machine's loopback interface and binds it: the app's PushMessageReceiver
 * gets onBind with the channel id, the port a caller on this machine (the app's backend) connects
 * to, writes one message and closes. Until stopWork, each message reaches the receiver as a
 * broadcast, as the service's own would; deliver hands one on from within the app's process. The
 * app's manifest names that receiver with an intent filter for ACTION_MESSAGE and ACTION_RECEIVE.
 */
public class PushManager {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    public static final String EXTRA_MESSAGE = "message_string";
    public static final String EXTRA_CHANNEL_ID = "channel_id";

    private static volatile boolean working;
    private static ServerSocket channel;

    /** Binds once per process: a second call binds the same channel again. */
    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        final Context app = context.getApplicationContext();
        working = true;
        if (channel == null) {
            try {
                channel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                return;
            }
            final ServerSocket listening = channel;
            Thread t = new Thread(() -> {
                while (!listening.isClosed()) {
                    try (Socket s = listening.accept(); InputStream in = s.getInputStream()) {
                        deliver(app, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        // closed by stopWork, or a caller that went away
                    }
                }
            }, "push-channel");
            t.setDaemon(true);
            t.start();
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(app.getPackageName());
        intent.putExtra(EXTRA_CHANNEL_ID, String.valueOf(channel.getLocalPort()));
        app.sendBroadcast(intent);
    }

    public static synchronized void stopWork(Context context) {
        working = false;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // already closed
            }
            channel = null;
        }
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
