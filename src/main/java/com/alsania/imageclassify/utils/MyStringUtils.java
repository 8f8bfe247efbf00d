package com.alsania.imageclassify.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.alsania.imageclassify.bean.LocalFile;

import java.util.Iterator;
import java.util.List;

/**
 * Toasts, text checks, list removal and EXIF GPS text.
 */
public class MyStringUtils {

    private MyStringUtils() {
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Removes every entry with this media id from the list itself. */
    public static void removeFromList(List<LocalFile> list, int mediaId) {
        Iterator<LocalFile> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getMediaID() == mediaId) {
                iterator.remove();
            }
        }
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * EXIF GPS text to signed degrees: "30/1,15/1,3000/100" with ref "N" gives 30.2583; refs "S"
     * and "W" give negative degrees.
     */
    public static float convertRationalLatLonToFloat(String rationalString, String ref) {
        String[] parts = rationalString.split(",");
        double result = 0;
        double unit = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            double value = Double.parseDouble(fraction[0]);
            if (fraction.length > 1) {
                value /= Double.parseDouble(fraction[1]);
            }
            result += value / unit;
            unit *= 60;
        }
        if ("S".equals(ref) || "W".equals(ref)) {
            return (float) -result;
        }
        return (float) result;
    }
}
