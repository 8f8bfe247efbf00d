package com.amap.api.services.geocoder;

/**
 * Stands for the AMap search SDK's StreetNumber, written from this app's callers: the street of
 * an address.
 */
public class StreetNumber {

    private final String street;

    StreetNumber(String street) {
        this.street = street;
    }

    public String getStreet() {
        return street;
    }
}
