/*
 * A serializable latitude and longitude pair that LocationServiceImpl writes to and reads back
 * from the file store.
 */
package com.galtaza.service.location;

import java.io.Serializable;

public class LocationCell implements Serializable {
    /**
     * Changing this value stops previously stored cells from deserializing, so loadSavedLocation
     * falls back to (0.0, 0.0).
     */
    private static final long serialVersionUID = 2L;
    private double            latitude;
    private double            longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
