package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu location's LocationClient (Baidu's location service can't be had here): hands
 * on to Android's LocationManager (GPS, or the network provider when GPS is off) and reports each of
 * its fixes, in Android's coordinates, to the registered listeners on the main thread.
 */
public class LocationClient implements LocationListener {
    private final Context context;
    private final LocationManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** Asks for updates every scan span, and reports the last known fix first. */
    public void start() {
        started = true;
        manager.requestLocationUpdates(provider(), option.scanSpan, 0, this, Looper.getMainLooper());
        requestLocation();
    }

    public boolean isStarted() {
        return started;
    }

    /** Reports the provider's last known fix, if it has one, unless stopped first; newer fixes come as updates. */
    public void requestLocation() {
        final Location last = manager.getLastKnownLocation(provider());
        if (last != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (started) {
                        onLocationChanged(last);
                    }
                }
            });
        }
    }

    public void stop() {
        started = false;
        manager.removeUpdates(this);
    }

    private String provider() {
        return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    @Override
    public void onLocationChanged(Location location) {
        BDLocation fix = new BDLocation(context, location, "all".equals(option.addrType));
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
