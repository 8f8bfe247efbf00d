/*
 * Holds a float feature array together with a separately stored length value.
 */
package com.alsania.androidsdk;

class AlsaniaFeature {
    public int length;
    public float[] features;

    public AlsaniaFeature(int length_, float[] features_) {
        length = length_;
        features = features_;
    }
}
