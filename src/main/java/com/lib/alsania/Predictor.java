/*
 * Wraps a native prediction library. The constructor turns model parameter bytes into a native
 * handle, the forward methods run predictions on it into a caller-supplied float array, and free
 * releases it. A zero handle makes every call do nothing.
 */
package com.lib.alsania;

public class Predictor {


    static {
        // Runs once, the first time the class is used; if the library cannot be found, that use
        // throws.
        System.loadLibrary("alsania_predict");
    }

    public static native long nativeLoadModels(byte[] modelParams);
    public static native int nativePredict(long handle,byte[] img,int w,int h,int c,float[] result);
    public static native int nativePredictMultiThread(long handle,byte[] img,int h,int w,int c,int pic_num,int thread_num,float[] result);
    public static native int nativeDestroy(long handle);

    // 人脸检测接口
    public static native int[] alsania_detect(int width, int height, int channels, byte[] img);

    // 初始化
    public static native int alsania_init();

    // 反初始化
    public static native int alsania_destroy();

    private long handle = 0;

    public Predictor(byte[] modelParams) {
        handle = nativeLoadModels(modelParams);
    }

    public void forward(byte[] img, int w, int h, int channel, float[] result) {
        if (handle != 0) {
            nativePredict(handle,img, w, h,channel,result);
        }
    }
    /**
     * Takes height before width, the reverse of forward.
     */
    public void forwardMultiThread(byte[] img, int h, int w, int c,float[] result,int pic_num,int thread_num){
        if (handle != 0) {
            nativePredictMultiThread(handle,img, h, w,c,pic_num,thread_num,result);
        }
    }

    public void free() {
        if (handle != 0) {
            nativeDestroy(handle);
            // Clearing the handle makes repeated free calls and later forward calls no-ops.
            handle = 0;
        }
    }
}
