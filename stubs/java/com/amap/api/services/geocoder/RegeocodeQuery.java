package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stands for the AMap search SDK's RegeocodeQuery, written from this app's callers: the point to
 * look up. The radius in metres and the coordinate type (the callers pass 200 and "autonavi")
 * mean nothing to this lookup.
 */
public class RegeocodeQuery {

    private final LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
