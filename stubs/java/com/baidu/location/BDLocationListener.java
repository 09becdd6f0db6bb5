package com.baidu.location;

/** Stand-in for Baidu location's BDLocationListener (see LocationClient): gets each fix. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
