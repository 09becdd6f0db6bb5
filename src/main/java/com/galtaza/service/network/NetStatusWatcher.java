package com.galtaza.service.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.galtaza.service.ServiceLocator;

/**
 * Follows the device's connectivity: tells the app's event bus NETWORK_CONNECTION_OFF when the
 * network is lost, NETWORK_CONNECTION_ON_WIFI2GPRS when Wi-Fi gives way to mobile data and
 * NETWORK_CONNECTION_ON otherwise, and names the speed class of a mobile connection.
 */
public class NetStatusWatcher extends BroadcastReceiver {
    protected Context context;
    protected boolean onWifi;

    public void init(Context context) {
        this.context = context;
        NetworkInfo info = getActiveNetwork();
        onWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * MOBILE_CONNECTION_TYPE_LOW_SPEED for 2G data, MOBILE_CONNECTION_TYPE_HIGH_SPEED for faster
     * mobile data, null when the connection is not mobile.
     */
    public String getConnectionType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return null;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "MOBILE_CONNECTION_TYPE_LOW_SPEED";
        default:
            return "MOBILE_CONNECTION_TYPE_HIGH_SPEED";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = getActiveNetwork();
        String event;
        if (info == null || !info.isConnected()) {
            event = "NETWORK_CONNECTION_OFF";
        } else if (onWifi && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            event = "NETWORK_CONNECTION_ON_WIFI2GPRS";
        } else {
            event = "NETWORK_CONNECTION_ON";
        }
        onWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        ServiceLocator.getInstance(this.context).getEventDispatcher().dispatch(this, event);
    }
}
