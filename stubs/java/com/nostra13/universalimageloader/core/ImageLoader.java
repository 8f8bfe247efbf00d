package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stands for Universal Image Loader's ImageLoader (of a fork whose displayImage takes the
 * photo's orientation), written from this app's callers: the singleton and that one
 * displayImage. Pictures are decoded on background threads and shown on the main thread.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    /** Daemon threads, so decoding never holds the process open. */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The latest request of each view (main thread only): a recycled view drops older answers. */
    private final Map<ImageView, Object> requests = new WeakHashMap<>();

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Shows the loading picture at once, then the picture behind uri (content: or file:) scaled
     * down to the options' size and turned clockwise by orientation degrees; the empty-URI
     * picture for an empty uri, the failure picture when it can't be read. The two listeners
     * (null from every caller) are not used.
     */
    public void displayImage(final String uri, final ImageViewAware imageAware, final DisplayImageOptions options,
                             Object listener, Object progressListener, final int orientation) {
        final ImageView view = imageAware.getWrappedView();
        final Object request = new Object();
        requests.put(view, request);
        if (TextUtils.isEmpty(uri)) {
            view.setImageResource(options.imageResForEmptyUri);
            return;
        }
        view.setImageResource(options.imageResOnLoading);
        final Context context = view.getContext().getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try {
                    decoded = decode(context, uri, options, orientation);
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    Log.e(TAG, "can't show " + uri, e);
                }
                final Bitmap bitmap = decoded;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (requests.get(view) != request) {
                            return;
                        }
                        requests.remove(view);
                        if (bitmap != null) {
                            options.displayer.display(bitmap, imageAware);
                        } else {
                            view.setImageResource(options.imageResOnFail);
                        }
                    }
                });
            }
        });
    }

    /** Decodes with the largest power-of-two sampling that keeps the wanted size, then scales and turns. */
    private static Bitmap decode(Context context, String uri, DisplayImageOptions options, int orientation)
            throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not a picture: " + uri);
        }
        // the width and height as shown, i.e. after turning
        boolean turned = orientation % 180 != 0;
        int shownWidth = turned ? bounds.outHeight : bounds.outWidth;
        int shownHeight = turned ? bounds.outWidth : bounds.outHeight;
        float scale = 1f;
        ImageSize size = options.imageSize;
        if (size != null && size.getWidth() > 0) {
            scale = Math.min(scale, size.getWidth() / (float) shownWidth);
        }
        if (size != null && size.getHeight() > 0) {
            scale = Math.min(scale, size.getHeight() / (float) shownHeight);
        }

        BitmapFactory.Options decoding = new BitmapFactory.Options();
        decoding.inPreferredConfig = options.bitmapConfig;
        decoding.inSampleSize = 1;
        while (scale * decoding.inSampleSize * 2 <= 1f) {
            decoding.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, decoding);
        }
        if (bitmap == null) {
            throw new IOException("can't decode " + uri);
        }

        int width = Math.max(1, Math.round(scale * bounds.outWidth));
        int height = Math.max(1, Math.round(scale * bounds.outHeight));
        if (width < bitmap.getWidth()) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        int degrees = (orientation % 360 + 360) % 360;
        return degrees == 0 ? bitmap : turn(bitmap, degrees);
    }

    /** Turns the picture clockwise by 90, 180 or 270 degrees. */
    private static Bitmap turn(Bitmap bitmap, int degrees) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int turnedWidth = degrees % 180 == 0 ? w : h;
        int[] from = new int[w * h];
        int[] to = new int[w * h];
        bitmap.getPixels(from, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index;
                if (degrees == 90) {
                    index = x * turnedWidth + (h - 1 - y);
                } else if (degrees == 180) {
                    index = (h - 1 - y) * turnedWidth + (w - 1 - x);
                } else {
                    index = (w - 1 - x) * turnedWidth + y;
                }
                to[index] = from[y * w + x];
            }
        }
        Bitmap turned = Bitmap.createBitmap(to, turnedWidth, w * h / turnedWidth, bitmap.getConfig());
        bitmap.recycle();
        return turned;
    }

    private static InputStream open(Context context, String uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
        if (in == null) {
            throw new FileNotFoundException(uri);
        }
        return in;
    }
}
