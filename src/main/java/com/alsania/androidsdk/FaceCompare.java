/*
 * Wraps the alsania native library, whose static entry points cover face detection with landmarks,
 * feature extraction and comparison, quality scoring, and a feature search index. The only Java
 * logic is detectAndLandmark, which uses readImage to decode an image file into packed 3-channel
 * BGR bytes. It then hands the width, height, channel count and bytes to nativeDetectAndLandmark.
 * Detection results come back by filling the caller's arrays, while the native int result is
 * returned as is.
 */
package com.alsania.androidsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

public class FaceCompare {
    /**
     * Log tag for the file-name message written by readImage.
     */
    static private String TAG = "alsania_android_sdk";

    /**
     * Loads the "alsania" native library when the class initialises, before any native method here
     * can be called.
     */
    static
    {
        System.loadLibrary("alsania");
    }

    static public native int nativeInit(String work_path, int thread_count);
    static public native int nativeDetectAndLandmark(int width, int height, int channel, byte[] image, int[] faces, int[] landmarks, int[] count, float[] scores);
    static public native int nativeFeature(int width, int height, int channel, byte[] image, int[] landmarks, float[] feature);
    static public native int nativeCompare(float[] feature1, float[] feature2, float[] result);
    static public native int nativeDetectAndLandmarkDone();
    static public native int nativeCompareDone();

    static public native int nativeQualityInit(String work_path);
    static public native int nativeQuality(int width, int height, int channel, byte[] image, int[] landmarks, float[] quality);
    static public native int nativeQualityDone();

    static public native int nativeSearchInit(String work_path, float[] features, int[] identities, int length);
    static public native int nativeSearchAdd(float[] features, int[] identities, int length);
    static public native int nativeSearchDelete(int[] identities, int length);
    static public native int nativeSearch(float[] features, int length, int[] identities, float[] search_result);
    static public native int nativeSearchDone();

    /**
     * Decodes the file to packed BGR and passes its size and bytes to native code, which fills the
     * caller's faces, landmarks, count and scores arrays; the native return code is passed through
     * unchanged; a file that does not decode gives -1.
     */
    public int detectAndLandmark(String file_name, int[] faces, int[] landmarks, int[] count, float[] scores) {
        AlsaniaImage image = readImage(file_name);
        if (image == null) {
            return -1;
        }
        int rtn_value = nativeDetectAndLandmark(image.width, image.height, image.channels, image.data, faces, landmarks, count, scores);
        return rtn_value;
    }

    protected AlsaniaImage readImage(String file_name) {
        byte[] image_data;
        Log.i(TAG, "Read Image file: " + file_name);
        // Requesting ARGB_8888 gives four bytes per pixel, which the conversion loop below relies
        // on when it steps by 4.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null for a missing or undecodable file, and that null reaches
        // detectAndLandmark as its -1 case.
        Bitmap bitmap = BitmapFactory.decodeFile(file_name, options);
        if (bitmap == null) {
            return null;
        }
        // The buffer is sized to the bitmap's full pixel byte count so copyPixelsToBuffer fits,
        // and its backing array is then read directly.
        ByteBuffer argb_buf = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(argb_buf);
        byte[] argb_data = argb_buf.array();
        // Three output bytes for every four input bytes; for example, a 2x2 bitmap gives 16 input
        // bytes and 12 output bytes.
        image_data = new byte[argb_data.length / 4 * 3];
        // Each step handles one pixel, writing its bytes 2, 1 and 0 in that order and dropping
        // byte 3; for i = 4 (pixel 1), argb_data[6], [5] and [4] go to image_data[3], [4] and [5].
        for( int i = 0; i < argb_data.length; i += 4) {
            //Transform argb to bgr
            int index = i / 4;
            image_data[index * 3 + 0] = (byte)(argb_data[i + 2] & 0xFF);
            image_data[index * 3 + 1] = (byte)(argb_data[i + 1] & 0xFF);
            image_data[index * 3 + 2] = (byte)(argb_data[i + 0] & 0xFF);
        }
        // Width and height come from the bitmap, and channels is fixed at 3 to match the packed
        // output.
        AlsaniaImage image = new AlsaniaImage(bitmap.getWidth(),
                                              bitmap.getHeight(),
                                              3,
                                              image_data);
        return image;
    }
}
