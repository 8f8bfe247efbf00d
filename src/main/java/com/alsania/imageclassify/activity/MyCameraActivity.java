/*
 * Starts the system camera as soon as it is created. When a photo comes back it extracts the face
 * feature, hands the photo on according to the "my_camera_from" extra and closes itself. With
 * cameraFrom 3 the feature string goes with the uri to the feature-based face search; any other
 * value opens celebrity recognition with only the uri. photoFile is set in takePhoto and read back
 * in onActivityResult.
 */
package com.alsania.imageclassify.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;

/**
 * 拍照页面：从名人识别列表（"my_camera_from" 2）或人脸搜图列表（3）的拍照格进入，拍一张照片，
 * 照片中有人脸时打开名人识别结果或人脸搜图结果。It shows no screen of its own: the camera covers it.
 * The face-search list's "all_face_id_list" is not needed: the result screen searches every stored
 * face itself.
 */
public class MyCameraActivity extends BaseActivity {

    private String TAG = "MyCameraActivity";
    public final static int TAKE_CAMERA = 6;

    private int cameraFrom;
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 2, which takes the celebrity path.
        cameraFrom = getIntent().getIntExtra("my_camera_from", 2);
        takePhoto();
    }

    /**
     * Opens the system camera, which writes the photo to a new file in alsaniaRecog.
     */
    private void takePhoto() {
        photoFile = ImageUtils.createImageFile("alsaniaRecog");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the photo into photoFile through the uri FileProvider7 builds for it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, photoFile));
        startActivityForResult(intent, TAKE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture simply closes this screen.
        if (requestCode == TAKE_CAMERA && resultCode == RESULT_OK) {
            float[] feature = FaceFeatureUtils.faceFeature(photoFile.getAbsolutePath());
            // A file uri of the saved photo, passed on for the result screens to load.
            String photoUriStr = Uri.fromFile(photoFile).toString();
            Log.e(TAG, "onActivityResult:" + photoUriStr + ",cameraFrom=" + cameraFrom);
            if (feature == null) {
                MyStringUtils.showToast(this, "图片中没有检测到人脸，请重新拍照");
            } else if (cameraFrom == 3) {
                Bundle bundle = new Bundle();
                bundle.putString("select_img_uri_str", photoUriStr);
                bundle.putString("face_feature_str", FaceFeatureUtils.featureToString(feature));
                bundle.putInt("my_face_searth_select_img_from", 3);
                ActivityHelper.jumpWithBundleNoFinish(this, MyFaceSearchResultByFeatureActivity.class, bundle);
            } else {
                ActivityHelper.jumpWithStrNoFinish(this, MyCelebrityDetectResultActivity.class, "select_img_uri_str", photoUriStr);
            }
        }
        // The activity also finishes after a successful capture, right after starting the next
        // screen, so back from the results returns to the list rather than here.
        finish();
    }

}
