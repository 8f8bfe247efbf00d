/*
 * Holds raw pixel bytes with width, height and channel count; readImage fills one with packed
 * 3-channel BGR bytes.
 */
package com.alsania.androidsdk;

public class AlsaniaImage {
    public int width;
    public int height;
    public int channels;
    public byte[] data;

    public AlsaniaImage(int width, int height, int channels, byte[] image_data) {
        this.width = width;
        this.height = height;
        this.channels = channels;
        this.data = image_data;
    }
}
