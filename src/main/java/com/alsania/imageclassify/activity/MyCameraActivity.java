package com.alsania.imageclassify.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alsania.androidsdk.AlsaniaImage;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照页面：从名人识别列表（"my_camera_from" 2）或人脸搜图列表（3）的拍照格进入，拍一张照片，
 * 照片中有人脸时打开名人识别结果或人脸搜图结果。It shows no screen of its own: the camera covers it.
 * The face-search list's "all_face_id_list" is not needed: the result screen searches every stored
 * face itself.
 */
public class MyCameraActivity extends BaseActivity {

    private String TAG = "MyCameraActivity";
    public final static int TAKE_CAMERA = 6;
    /** At most this many faces are read from one photo. */
    private static final int MAX_FACES = 20;

    private int cameraFrom;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraFrom = getIntent().getIntExtra("my_camera_from", 2);
        takePhoto();
    }

    /**
     * Opens the system camera, which writes the photo to a new file in alsaniaRecog.
     */
    private void takePhoto() {
        photoFile = createImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, photoFile));
        startActivityForResult(intent, TAKE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture simply closes this screen.
        if (requestCode == TAKE_CAMERA && resultCode == RESULT_OK) {
            float[] feature = faceFeature(photoFile.getAbsolutePath());
            String photoUriStr = Uri.fromFile(photoFile).toString();
            Log.e(TAG, "onActivityResult:" + photoUriStr + ",cameraFrom=" + cameraFrom);
            if (feature == null) {
                MyStringUtils.showToast(this, "图片中没有检测到人脸，请重新拍照");
            } else if (cameraFrom == 3) {
                Bundle bundle = new Bundle();
                bundle.putString("select_img_uri_str", photoUriStr);
                bundle.putString("face_feature_str", featureToString(feature));
                bundle.putInt("my_face_searth_select_img_from", 3);
                ActivityHelper.jumpWithBundleNoFinish(this, MyFaceSearchResultByFeatureActivity.class, bundle);
            } else {
                ActivityHelper.jumpWithStrNoFinish(this, MyCelebrityDetectResultActivity.class, "select_img_uri_str", photoUriStr);
            }
        }
        finish();
    }

    /**
     * The 128-float feature of the first face in the picture at path, or null when it shows no
     * face.
     */
    public static float[] faceFeature(String path) {
        AlsaniaImage image = FaceFeatureUtils.readImage(path);
        int[] faces = new int[MAX_FACES * 4];
        int[] landmarks = new int[MAX_FACES * 10];
        int[] count = new int[1];
        float[] scores = new float[MAX_FACES];
        FaceCompare.nativeDetectAndLandmark(image.width, image.height, image.channels, image.data,
                faces, landmarks, count, scores);
        FaceFeatureUtils.printDetectLog(count, faces, landmarks);
        if (count[0] <= 0) {
            return null;
        }
        int[] firstLandmarks = new int[10];
        System.arraycopy(landmarks, 0, firstLandmarks, 0, 10);
        float[] feature = new float[128];
        int rtn = FaceCompare.nativeFeature(image.width, image.height, image.channels, image.data,
                firstLandmarks, feature);
        return rtn == 0 ? feature : null;
    }

    /** 128 floats joined with ",". */
    public static String featureToString(float[] feature) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(feature[i]);
        }
        return sb.toString();
    }

    private File createImageFile() {
        String photoName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File dir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "alsaniaRecog");
        } else {
            dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + "alsaniaRecog");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, photoName);
        try {
            // The camera writes into a fresh empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
