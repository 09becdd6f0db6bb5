/*
 * Reports Home and recent-apps presses by listening for the close-system-dialogs broadcast and
 * reading its reason extra. setListener must come before start, because only setListener creates
 * the receiver, and start and stop do nothing without one. stop should follow a matching start,
 * because Android throws when unregistering a receiver that is not registered. The listener is
 * read on each broadcast, so replacing it takes effect without registering again.
 */
package com.galtaza.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galtaza.log.Logger;

/**
 * 监听 Home 键和最近任务键
 */
public class HomeKeyWatcher {

    private final Context context;
    private final IntentFilter filter;
    private HomeKeyListener listener;
    private HomeKeyReceiver receiver;

    static final String TAG = "dev-test";

    public HomeKeyWatcher(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        if (this.receiver == null) {
            this.receiver = new HomeKeyReceiver();
        }
    }

    public void start() {
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Reasons other than homekey and recentapps, including globalactions, are logged but not
     * passed on. A broadcast with no reason extra is ignored without logging.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        final String EXTRA_REASON = "reason";
        final String REASON_GLOBAL_ACTIONS = "globalactions";
        final String REASON_RECENT_APPS = "recentapps";
        final String REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(EXTRA_REASON);
                if (reason != null) {
                    Logger.debug(TAG, "homewatcher-action:" + action + ",reason:" + reason);
                    if (listener != null) {
                        if (reason.equals(REASON_HOME_KEY)) {
                            listener.onHomeKeyPressed();
                        } else if (reason.equals(REASON_RECENT_APPS)) {
                            listener.onRecentAppsPressed();
                        }
                    }
                }
            }

        }
    }

    public interface HomeKeyListener {
        void onHomeKeyPressed();
        void onRecentAppsPressed();
    }
}
