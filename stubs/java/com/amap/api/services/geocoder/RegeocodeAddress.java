package com.amap.api.services.geocoder;

/**
 * Stands for the AMap search SDK's RegeocodeAddress, written from this app's callers: the parts
 * of the address found for a point, and the whole address as one text. No building is known,
 * so getBuilding is always empty.
 */
public class RegeocodeAddress {

    private final String province;
    private final String city;
    private final String district;
    private final String township;
    private final StreetNumber streetNumber;

    RegeocodeAddress(String province, String city, String district, String township, String street) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.township = township;
        this.streetNumber = new StreetNumber(street);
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

    public String getTownship() {
        return township;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public String getBuilding() {
        return "";
    }

    /** Province, city (unless the same, as for 北京市), district, township and street in one text. */
    public String getFormatAddress() {
        return province + (city.equals(province) ? "" : city) + district + township + streetNumber.getStreet();
    }
}
