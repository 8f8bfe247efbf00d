package com.alsania.imageclassify.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;

/**
 * Face login. The feature of a camera photo is compared with the registered one; a score above
 * ExtraKey.standardScore opens MainActivity3, anything else is refused.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "LoginActivity";
    public final static int TAKE_CAMERA = 6;

    private String dirName = "alsaniaRecog";
    private String photoPath;
    private Uri photoUri;
    private Button btnTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        btnTakePhoto = (Button) findViewById(R.id.btn_take_photo);
        btnTakePhoto.setOnClickListener(this);
        // The camera opens at once; the button takes another photo after a refusal.
        takePhoto();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_take_photo) {
            takePhoto();
        }
    }

    /**
     * Opens the system camera, which writes the photo to a new file under alsaniaRecog.
     */
    private void takePhoto() {
        Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = ImageUtils.createImageFile(dirName);
        photoPath = file.getAbsolutePath();
        photoUri = FileProvider7.getUriForFile(this, file);//通过FileProvider创建一个content类型的Uri
        intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent_camera, TAKE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_CAMERA && resultCode == RESULT_OK) {
            loginFace();
        }
    }

    private void loginFace() {
        float[] feature = FaceFeatureUtils.faceFeature(photoPath);
        // The login photo is only compared, never kept.
        new File(photoPath).delete();
        if (feature == null) {
            MyStringUtils.showToast(this, "未检测到人脸，请重新拍照");
            return;
        }

        String featureRegisterStr = getSharedPreferences("user_register", MODE_PRIVATE).getString("face_feature_register", "");
        String[] featureRegisterStrs = featureRegisterStr.split(",");
        float[] featureRegisterF = new float[128];
        for (int i = 0; i < 128; i++) {
            featureRegisterF[i] = Float.parseFloat(featureRegisterStrs[i]);
        }
        float[] result = new float[1];
        FaceCompare.nativeCompare(featureRegisterF, feature, result);
        Log.e(TAG, "compare score:" + result[0]);

        // Strictly above the standard score, as for the selfie search.
        if (result[0] > ExtraKey.standardScore) {
            if (RegisterLoginActivity.registerLoginActivity != null) {
                RegisterLoginActivity.registerLoginActivity.finish();
            }
            ActivityHelper.jump(this, MainActivity3.class);
        } else {
            MyStringUtils.showToast(this, "人脸不匹配，登录失败");
        }
    }
}
