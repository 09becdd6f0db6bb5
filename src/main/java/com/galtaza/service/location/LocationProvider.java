/*
 * Contract for the location service: set it up with a Context, ask for or overwrite the current
 * position, stop locating, or reach the underlying Baidu LocationClient directly.
 */
package com.galtaza.service.location;

import android.content.Context;
import android.location.Location;

import com.baidu.location.LocationClient;

public interface LocationProvider {
    public void init(Context context);
    
    public void refresh();
    
    public Location getLocation();
    
    public void setLocation(Location location);
    
    public void requestLocation();
    
    public void stopLocating();
    
    public LocationClient getLocationClient();
}
