package com.alsania.imageclassify.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Assets, sharing, screen sizes, the web view and streams.
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Copies assets/dirName with everything below it to files/dirName, replacing what is there.
     */
    public static void copyAssetsDir2Phone(Context context, String dirName) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(dirName);
            if (names != null && names.length > 0) {
                new File(context.getFilesDir(), dirName).mkdirs();
                for (String name : names) {
                    copyAssetsDir2Phone(context, dirName + "/" + name);
                }
                return;
            }
            File outFile = new File(context.getFilesDir(), dirName);
            outFile.getParentFile().mkdirs();
            try (InputStream in = assets.open(dirName);
                 OutputStream out = new FileOutputStream(outFile)) {
                copy(in, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Offers the image at uriStr to the apps that accept a shared image. */
    public static void shareImage(String uriStr, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriStr));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享图片"));
    }

    /** The screen width in pixels. */
    public static int getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** Settings for the pages the app shows from its assets. */
    public static void setWebviewSetting(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
    }

    /** Reads the stream to its end as UTF-8 text. */
    public static String convertStream2Str(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
