package com.nostra13.universalimageloader.core.assist;

/**
 * Stands for Universal Image Loader's ImageSize, written from this app's callers: the size a
 * picture is scaled down to, in pixels. A side of 0 sets no limit on that side.
 */
public class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
