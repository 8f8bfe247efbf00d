package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * Stands for Universal Image Loader's DisplayImageOptions (of a fork with setImageSize), written
 * from this app's callers: the pictures shown while loading, for an empty URI and on failure, the
 * bitmap config, the size to scale down to and the displayer. This loader keeps no cache, so
 * cacheInMemory and cacheOnDisk are taken and not acted on.
 */
public class DisplayImageOptions {

    final int imageResOnLoading;
    final int imageResForEmptyUri;
    final int imageResOnFail;
    final Bitmap.Config bitmapConfig;
    final ImageSize imageSize;
    final SimpleBitmapDisplayer displayer;

    private DisplayImageOptions(Builder builder) {
        imageResOnLoading = builder.imageResOnLoading;
        imageResForEmptyUri = builder.imageResForEmptyUri;
        imageResOnFail = builder.imageResOnFail;
        bitmapConfig = builder.bitmapConfig;
        imageSize = builder.imageSize;
        displayer = builder.displayer;
    }

    public static class Builder {
        private int imageResOnLoading;
        private int imageResForEmptyUri;
        private int imageResOnFail;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        private ImageSize imageSize;
        private SimpleBitmapDisplayer displayer = new SimpleBitmapDisplayer();

        public Builder cacheInMemory(boolean cacheInMemory) {
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            return this;
        }

        public Builder showImageOnLoading(int imageRes) {
            imageResOnLoading = imageRes;
            return this;
        }

        public Builder showImageForEmptyUri(int imageRes) {
            imageResForEmptyUri = imageRes;
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            imageResOnFail = imageRes;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        /** The size the picture is scaled down to (after turning); a side of 0 is free. */
        public Builder setImageSize(ImageSize imageSize) {
            this.imageSize = imageSize;
            return this;
        }

        public Builder displayer(SimpleBitmapDisplayer displayer) {
            this.displayer = displayer;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
