package com.amap.api.services.geocoder;

/**
 * Stands for the AMap search SDK's RegeocodeResult, written from this app's callers: the answer
 * to a RegeocodeQuery.
 */
public class RegeocodeResult {

    private final RegeocodeAddress regeocodeAddress;

    RegeocodeResult(RegeocodeAddress regeocodeAddress) {
        this.regeocodeAddress = regeocodeAddress;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return regeocodeAddress;
    }
}
