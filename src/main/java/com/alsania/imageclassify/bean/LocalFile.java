/*
 * Carries one photo's values as plain fields with getters and setters and packs them into and out
 * of a Parcel. writeToParcel writes all twenty fields in a fixed order, the Parcel constructor
 * reads them back in that same order, and CREATOR gives the platform that constructor and an array
 * factory when a LocalFile or an array of them is unpacked.
 */
package com.alsania.imageclassify.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo as the screens and the database pass it around: media store ids and uris, place,
 * date, labels and face data. Parcelable so lists of it travel in intents and bundles.
 */
public class LocalFile implements Parcelable {
    private int id;
    private int mediaID;
    private String originalUri;
    private String thumbnailUri;
    private String path;
    private int orientation;
    /**
     * A float keeps about seven significant digits, so a longitude near 116 keeps roughly five
     * decimal places through storage and parceling.
     */
    private float latitude;
    private float longitude;
    private String dateStr;
    private String province;
    private String city;
    private String district;
    private String township;
    private String street;
    private String address;
    private String label2023;
    private String faceId;
    private String faceCountId;
    private String faceFeature;
    private String faceBbox;

    /**
     * Leaves the ints and floats at 0 and every string null until the setters fill them.
     */
    public LocalFile() {
    }

    /**
     * Reads must mirror writeToParcel field for field and type for type; a field added to only one
     * side makes every later read take its neighbour's value.
     */
    protected LocalFile(Parcel in) {
        id = in.readInt();
        mediaID = in.readInt();
        // A null written with writeString reads back as null, so unset uris and text fields stay
        // null after the trip.
        originalUri = in.readString();
        thumbnailUri = in.readString();
        path = in.readString();
        orientation = in.readInt();
        latitude = in.readFloat();
        longitude = in.readFloat();
        dateStr = in.readString();
        province = in.readString();
        city = in.readString();
        district = in.readString();
        township = in.readString();
        street = in.readString();
        address = in.readString();
        label2023 = in.readString();
        faceId = in.readString();
        faceCountId = in.readString();
        faceFeature = in.readString();
        faceBbox = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ints and floats are written as plain values, so 0 comes back as 0 rather than as an
        // unset marker; only the string fields can carry null.
        dest.writeInt(id);
        dest.writeInt(mediaID);
        dest.writeString(originalUri);
        dest.writeString(thumbnailUri);
        dest.writeString(path);
        dest.writeInt(orientation);
        dest.writeFloat(latitude);
        dest.writeFloat(longitude);
        dest.writeString(dateStr);
        dest.writeString(province);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(township);
        dest.writeString(street);
        dest.writeString(address);
        dest.writeString(label2023);
        dest.writeString(faceId);
        dest.writeString(faceCountId);
        dest.writeString(faceFeature);
        dest.writeString(faceBbox);
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors, which fits since every field is an int,
        // float or String.
        return 0;
    }

    /**
     * The platform looks this field up by the name CREATOR when it unparcels a LocalFile, so it
     * must stay public, static and named so.
     */
    public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel in) {
            return new LocalFile(in);
        }

        @Override
        public LocalFile[] newArray(int size) {
            // Gives an array of nulls of the given size, used when a typed array of LocalFile is
            // read from a parcel.
            return new LocalFile[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMediaID() {
        return mediaID;
    }

    public void setMediaID(int mediaID) {
        this.mediaID = mediaID;
    }

    public String getOriginalUri() {
        return originalUri;
    }

    public void setOriginalUri(String originalUri) {
        this.originalUri = originalUri;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * AlbumFragment passes this value along with the cover image so the loader shows it upright.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getDateStr() {
        return dateStr;
    }

    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getTownship() {
        return township;
    }

    public void setTownship(String township) {
        this.township = township;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel2023() {
        return label2023;
    }

    public void setLabel2023(String label2023) {
        this.label2023 = label2023;
    }

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public String getFaceCountId() {
        return faceCountId;
    }

    public void setFaceCountId(String faceCountId) {
        this.faceCountId = faceCountId;
    }

    /**
     * Text like the other string fields; this class neither parses nor checks it, so whatever is
     * set here travels unchanged through the parcel.
     */
    public String getFaceFeature() {
        return faceFeature;
    }

    public void setFaceFeature(String faceFeature) {
        this.faceFeature = faceFeature;
    }

    public String getFaceBbox() {
        return faceBbox;
    }

    public void setFaceBbox(String faceBbox) {
        this.faceBbox = faceBbox;
    }
}
