package com.amap.api.services.core;

/**
 * Stands for the AMap search SDK's LatLonPoint, written from this app's callers: a latitude and
 * longitude in degrees.
 */
public class LatLonPoint {

    private final double latitude;
    private final double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
