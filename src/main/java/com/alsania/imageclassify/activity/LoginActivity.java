package com.alsania.imageclassify.activity;

import android.util.Log;

import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.MyStringUtils;

import java.io.File;

/**
 * Face login. The feature of a camera photo is compared with the registered one; a score above
 * ExtraKey.standardScore opens MainActivity3, anything else is refused.
 */
public class LoginActivity extends UserRegisterActivity {
    private String TAG = "LoginActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onFacePhoto() {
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
