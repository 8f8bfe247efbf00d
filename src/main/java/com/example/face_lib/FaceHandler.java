/*
 * Loads the "detect" native library when the class initialises and declares static native entry
 * points for face detection, model loading and release, and face judging and quality calls. The
 * constructor is the only Java logic: it passes the context and the model byte arrays to
 * FACE_load_model and keeps the result in handle. All other calls go straight to native code as
 * static methods.
 */
package com.example.face_lib;

import android.content.Context;
import android.util.Log;

public class FaceHandler
{
    public static final int FACE = 0;
    public static final int EYE = 1;
    public static final int MOUTH = 2;
    public static final int POSE = 3;

    /**
     * Holds the int returned by FACE_load_model, widened to long; it stays 0 until the
     * constructor's call returns.
     */
    private long handle = 0;

    public FaceHandler(Context context,
                       byte[] afd, byte[] facedetect,
                       byte[] fd_landmark, byte[] eye_status,
                       byte[] mouth_status, byte[] exface_status, byte[] quality)
    {
        handle = FACE_load_model(context, afd, facedetect,
                fd_landmark, eye_status, mouth_status, exface_status, quality);
        Log.i("Application", "Init done.");
    }

    static
    {
        // Runs once when the class initialises, so the native methods resolve before the
        // constructor calls FACE_load_model.
        System.loadLibrary("detect");
    }

    public static native void FACE_detect_init();

    public static native int FACE_detect(byte[] image, int[] faces);

    public static native void FACE_detect_release();

    public static native int FACE_load_model(Context context,
                                             byte[] afd, byte[] facedetect,
                                             byte[] fd_landmark, byte[] eye_status,
                                             byte[] mouth_status, byte[] exface_status, byte[] quality);

    public static native void FACE_destroy_model();

    public static native int EXFACE_judge_front(byte[] image, double[] faces, int n);

    public static native int EXFACE_ready_to_judge(byte[] image, int time);

    public static native int EXFACE_judge_action(byte[] image, int time);

    public static native int EXFACE_finish_judge();

    public static native int EXFACE_quality(byte[] image, float[] pitch_yaw_roll);
}
