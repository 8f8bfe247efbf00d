package com.amap.api.services.geocoder;

/**
 * Stands for the AMap search SDK's GeocodeResult, written from this app's callers, which name it
 * only in OnGeocodeSearchListener: forward geocoding is never asked for, so it carries nothing.
 */
public class GeocodeResult {
}
