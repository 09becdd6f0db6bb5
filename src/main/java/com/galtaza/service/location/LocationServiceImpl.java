/*
 * Gets the device position through a Baidu LocationClient and keeps the latest result both in
 * memory and in the app's file store. init must run first. It builds and starts the client once
 * and subscribes to network on/off events; those events later stop the client or ask it for a new
 * result. Each result that reaches the client listener overwrites the cached Location, is saved to
 * the file store as a LocationCell and to default shared preferences with its address details, and
 * then stops the client. getLocation falls back to the stored coordinates whenever nothing is
 * cached in memory.
 */
package com.galtaza.service.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galtaza.log.Logger;
import com.galtaza.service.ServiceLocator;
import com.galtaza.service.event.EventBus;
import com.galtaza.service.event.EventListener;

public class LocationServiceImpl implements LocationListener, EventListener, LocationProvider {
    public Context              context;
    public EventBus             eventBus;
    /**
     * Cached position, filled lazily from the file store by getLocation, so reading the field
     * directly can give null.
     */
    public Location             lastLocation = null;
    /**
     * Stays null until init. requestLocation and stopLocating do nothing while it is null, and
     * getLocationClient then returns null.
     */
    public LocationClient       client       = null;
    /**
     * File-store key under which saveLocation writes the LocationCell and loadSavedLocation reads
     * it.
     */
    public String               lastLocationKey = "com.galtaza.service.location.LocationServiceImpl.LAST_LOCATION";
    
    BDLocationListener locationListener = new BDLocationListener() {
        
        @Override
        public void onReceivePoi(BDLocation arg0) {
            
        }
        
        @Override
        public void onReceiveLocation(BDLocation location) {
            
            // A null result is ignored and leaves the client running.
            if (location != null) {
                double lo_lat = location.getLatitude();
                double lo_lng = location.getLongitude();
                String lo_time = location.getTime();
                // The device clock, not the client's time string, becomes the Location time; the
                // client's string is kept only in preferences as location_time.
                long curTime = System.currentTimeMillis();
                
                String province = location.getProvince();
                String city = location.getCity();
                String district = location.getDistrict();
                String addrStr = location.getAddrStr();

                // getLocation cannot return null here: with no cached value it yields the stored
                // coordinates or a new (0.0, 0.0) Location, and that object is modified in place.
                Location curLoc = getLocation();
                curLoc.setLatitude(lo_lat);
                curLoc.setLongitude(lo_lng);
                curLoc.setTime(curTime);
                
                // Re-assigns the same object and persists its coordinates to the file store
                // through saveLocation.
                setLocation(curLoc);

                // Coordinates go into preferences as text (31.2 is stored as "31.2"), so readers
                // must parse them back; commit writes synchronously before returning.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editorUinfo = sp.edit();
                editorUinfo.putString("location_lat", Double.toString(lo_lat) );
                editorUinfo.putString("location_lng", Double.toString(lo_lng) );
                editorUinfo.putString("location_time", lo_time);
                editorUinfo.putLong("location_save_time", curTime);
                editorUinfo.putString("location_province", province);
                editorUinfo.putString("location_city", city);
                editorUinfo.putString("location_dist", district);
                editorUinfo.putString("location_addr", addrStr);
                editorUinfo.commit();
                
                // The client is stopped after every received result, and requestLocation only acts
                // while the client reports itself started.
                stopLocating();
            }
        }
    };
    
    @Override
    public void init(Context context) {
        this.context = context;
        // The guard stops repeated init calls from building a second client, but the event
        // subscriptions below still run on every call.
        if (client == null) {
            LocationClientOption option = new LocationClientOption();
            
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式：高精度
            option.setOpenGps(true); // 设置是否使用gps
            option.setCoorType("bd09ll"); // 设置返回的定位结果坐标系
            // Interval in milliseconds: 300000 ms is five minutes.
            int span = 300000;
            option.setScanSpan(span); // 设置发起定位请求的间隔
            option.setPriority(1); // 设置定位优先级
            option.disableCache(true); //禁止启用缓存定位
            option.setAddrType("all");
            client = new LocationClient(this.context);
            client.setLocOption(option);
            client.registerLocationListener( locationListener );
            client.start();
        }
        // ServiceLocator must be usable for this context. Subscribed events arrive in onEvent.
        eventBus = ServiceLocator.getInstance(this.context).getEventDispatcher();
        eventBus.subscribe(this, "NETWORK_CONNECTION_OFF");
        eventBus.subscribe(this, "NETWORK_CONNECTION_ON");
    }

    @Override
    public void refresh() {
        requestLocation();
    }

    @Override
    public Location getLocation() {
        // The first read, or any read after lastLocation was set to null, loads the coordinates
        // from the file store.
        if (lastLocation == null) {
            lastLocation = loadSavedLocation();
        }
        return lastLocation;
    }
    
    @Override
    public void setLocation(Location location) {
        // Passing null clears only the memory cache and leaves the stored coordinates, so the next
        // getLocation reloads them.
        lastLocation = location;
        if (lastLocation != null) {
            saveLocation(lastLocation);
        }
    }
    
    /**
     * Prefers the GPS provider's last known location and then the network provider's. Returns null
     * when neither has one.
     */
    private Location queryLastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        // A null argument is replaced by the system's last known location before saving, and a new
        // result is then requested from the client.
        lastLocation = location;

        if (lastLocation == null) {
            lastLocation = queryLastKnownLocation();
        }
        
        if (lastLocation != null) {
            saveLocation(lastLocation);
        }
        requestLocation();
    }
    
    private void saveLocation(Location loc) {
        try {
            // Saving is skipped only when both coordinates equal Double.MIN_VALUE; a point such as
            // (0.0, 0.0) is still written.
            if (loc.getLatitude() != Double.MIN_VALUE || loc.getLongitude() != Double.MIN_VALUE) {
                Logger.warn("dev-test", "保存坐标:lat:" + loc.getLatitude() + "|lng:" + loc.getLongitude());
                LocationCell locCell = new LocationCell();
                locCell.setLatitude(loc.getLatitude());
                locCell.setLongitude(loc.getLongitude());
                // Any exception from building or storing the cell is swallowed, so callers get no
                // error signal.
                ServiceLocator.getInstance(context).getFileStore().saveObject( locCell, lastLocationKey );
            }
        } catch (Exception e) {
        }
    }
    
    private Location loadSavedLocation() {
        // The default is a NETWORK_PROVIDER Location at (0.0, 0.0). It is returned unchanged when
        // the read throws, yields nothing, or yields something other than a LocationCell.
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        try {
            LocationCell locCell = (LocationCell) ServiceLocator.getInstance(context).getFileStore().readObject( lastLocationKey);
            loc.setLatitude( locCell.getLatitude() );
            loc.setLongitude( locCell.getLongitude() );
        } catch (Exception e) {
        }
        return loc;
    }
    
    @Override
    public void onProviderDisabled(String provider) {
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void requestLocation() {
        // A request is made only while the client exists and reports itself started.
        if (client != null && client.isStarted()) {
            client.requestLocation();
        }
    }
    
    @Override
    public void stopLocating() {
        if (client != null) {
            client.stop();
        }
    }
    
    @Override
    public LocationClient getLocationClient() {
        return client;
    }

    @Override
    public void onEvent(Object source, String event) {
        // Losing the network stops the client. Regaining it only calls requestLocation, which does
        // nothing unless the client is started.
        if (event.equals("NETWORK_CONNECTION_OFF")) {
            stopLocating();
        } else if (event.equals("NETWORK_CONNECTION_ON")) {
            requestLocation();
        }
    }
}
