package com.baidu.location;

/**
 * Stand-in for Baidu location's LocationClientOption (see LocationClient). The client here reads the
 * GPS choice, the interval and whether an address is wanted; Android's providers have no mode,
 * priority, cache or Baidu coordinate system to set, so those settings are taken and left unused.
 */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy
    }

    boolean openGps;
    int scanSpan;
    String addrType;

    public void setLocationMode(LocationMode mode) {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setPriority(int priority) {
    }

    public void disableCache(boolean disable) {
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }
}
