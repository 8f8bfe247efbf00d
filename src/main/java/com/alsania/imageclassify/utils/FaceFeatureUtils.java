/*
 * Reads a photo from disk into a 3-channel byte image and uses the native FaceCompare calls to
 * find faces and compute a 128-float feature for the first one. faceFeature chains readImage,
 * nativeDetectAndLandmark and nativeFeature, logging each detected face's box and five landmark
 * points along the way. featureToString turns the feature into comma-separated text.
 */
package com.alsania.imageclassify.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alsania.androidsdk.AlsaniaImage;
import com.alsania.androidsdk.FaceCompare;

import java.nio.ByteBuffer;

public class FaceFeatureUtils {

    private static String TAG = "FaceFeatureUtils";

    /**
     * Scales so the shorter side is at most 600 px and returns 3-channel bytes without alpha, or
     * null when the file does not decode.
     */
    public static AlsaniaImage readImage(String file_name)
    {
        Log.i(TAG, "Read Image file: " + file_name);

        final int SHOTER_SIDE = 600;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file_name, options);
        if (bitmap == null)
        {
            return null;
        }
        Bitmap bitmap_final = bitmap;

        int ori_width = bitmap.getWidth();
        int ori_height = bitmap.getHeight();

        int shoter = ori_width < ori_height ? ori_width : ori_height;
        if (shoter > SHOTER_SIDE)
        {
            int dest_width = SHOTER_SIDE;
            int dest_height = SHOTER_SIDE;
            // Keeps the aspect ratio by pinning the shorter side to 600: a 1200×1600 image becomes
            // 600×800, since (int)(1600/1200f*600) is 800.
            if (ori_width < ori_height)
                dest_height = (int)(ori_height / (float)ori_width * dest_width);
            else
                dest_width = (int)(ori_width / (float)ori_height * dest_height);

            // With filter set to false, scaling samples the nearest pixel instead of blending
            // neighbours.
            bitmap_final = Bitmap.createScaledBitmap(bitmap, dest_width,
                    dest_height, false);
        }

        // ARGB_8888 holds 4 bytes per pixel, so the buffer has width×height×4 bytes, which
        // copyPixelsToBuffer writes in R, G, B, A order.
        ByteBuffer argb_buf = ByteBuffer.allocate(bitmap_final.getByteCount());
        bitmap_final.copyPixelsToBuffer(argb_buf);

        byte [] bytes = argb_buf.array();
        byte[] image_data = new byte[bytes.length/4*3];
        // Each 4-byte pixel keeps bytes 2, 1 and 0 and drops byte 3, so a pixel stored as
        // 10,20,30,255 becomes 30,20,10.
        for (int i = 0 ; i < bytes.length ; i += 4)
        {
            image_data[i/4*3+0] = (byte)(bytes[i+2]&0xFF);
            image_data[i/4*3+1] = (byte)(bytes[i+1]&0xFF);
            image_data[i/4*3+2] = (byte)(bytes[i+0]&0xFF);
        }

        AlsaniaImage image = new AlsaniaImage(bitmap_final.getWidth(),
                bitmap_final.getHeight(), 3, image_data);
        return image;
    }

    /**
     * Reads faceRects as four ints per face and landmarks as ten ints per face, that is five x,y
     * pairs; only the first faceCount[0] faces are logged, so the arrays must hold at least that
     * many.
     */
    public static void printDetectLog(int[] faceCount, int[] faceRects, int[] landmarks)
    {
        for (int i = 0; i < faceCount[0]; i++)
        {
            Log.i(TAG, "face " + (i+1));
            Log.i(TAG, "bboxes: " + faceRects[i * 4] + " " + faceRects[i * 4 + 1] +
                            " " + faceRects[i * 4 + 2] + " " + faceRects[i * 4 + 3]);
            Log.i(TAG, "landmarks: ");
            for (int j = 0; j < 5; j++)
            {
                Log.i(TAG, landmarks[i * 10 + j * 2] + " " + landmarks[i * 10 + j * 2 + 1]);
            }
        }
    }

    /** At most this many faces are read from one photo. */
    private static final int MAX_FACES = 20;

    /**
     * The 128-float feature of the first face in the picture at path, or null when it shows no
     * face or is no picture.
     */
    public static float[] faceFeature(String path) {
        AlsaniaImage image = readImage(path);
        if (image == null) {
            return null;
        }
        // Output arrays sized for MAX_FACES faces, with four box ints, ten landmark ints and one
        // score each; count[0] is read afterwards as the number found.
        int[] faces = new int[MAX_FACES * 4];
        int[] landmarks = new int[MAX_FACES * 10];
        int[] count = new int[1];
        float[] scores = new float[MAX_FACES];
        FaceCompare.nativeDetectAndLandmark(image.width, image.height, image.channels, image.data,
                faces, landmarks, count, scores);
        printDetectLog(count, faces, landmarks);
        if (count[0] <= 0) {
            return null;
        }
        // Only the first face's landmarks, landmarks[0..9], are passed on, so the feature always
        // describes face one in the detector's order.
        int[] firstLandmarks = new int[10];
        System.arraycopy(landmarks, 0, firstLandmarks, 0, 10);
        float[] feature = new float[128];
        int rtn = FaceCompare.nativeFeature(image.width, image.height, image.channels, image.data,
                firstLandmarks, feature);
        // Any non-zero return from nativeFeature gives null.
        return rtn == 0 ? feature : null;
    }

    /** 128 floats joined with ",". */
    public static String featureToString(float[] feature) {
        // E.g. {0.5, -1.0} gives "0.5,-1.0"; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(feature[i]);
        }
        return sb.toString();
    }
}
