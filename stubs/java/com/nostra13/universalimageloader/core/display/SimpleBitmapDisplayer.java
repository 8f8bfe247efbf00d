package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Stands for Universal Image Loader's SimpleBitmapDisplayer, written from this app's callers:
 * shows the loaded picture as it is, without animation.
 */
public class SimpleBitmapDisplayer {

    public void display(Bitmap bitmap, ImageViewAware imageAware) {
        imageAware.getWrappedView().setImageBitmap(bitmap);
    }
}
