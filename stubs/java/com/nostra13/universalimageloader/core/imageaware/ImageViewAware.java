package com.nostra13.universalimageloader.core.imageaware;

import android.widget.ImageView;

/**
 * Stands for Universal Image Loader's ImageViewAware, written from this app's callers: the
 * ImageView that ImageLoader.displayImage shows a picture in.
 */
public class ImageViewAware {

    private final ImageView imageView;

    public ImageViewAware(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getWrappedView() {
        return imageView;
    }
}
