package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for Baidu location's BDLocation (see LocationClient): an Android fix, with its address
 * from Android's Geocoder when one is wanted and found.
 */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String time;
    private String province;
    private String city;
    private String district;
    private String addrStr;

    BDLocation(Context context, Location location, boolean withAddress) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
        if (withAddress) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    province = address.getAdminArea();
                    city = address.getLocality();
                    district = address.getSubLocality();
                    addrStr = address.getAddressLine(0);
                }
            } catch (IOException e) {
                // no address service reachable: the fix goes out without one
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
