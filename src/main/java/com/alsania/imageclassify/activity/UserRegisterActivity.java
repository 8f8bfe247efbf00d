package com.alsania.imageclassify.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.util.UUID;

/**
 * Face registration. A camera photo with a face gives the 128-float feature saved in the
 * "user_register" preferences, and the photo becomes the avatar alsaniaRecog/register_face.jpg.
 * A photo without a face is refused and nothing is kept. LoginActivity takes its photo the same
 * way.
 */
public class UserRegisterActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "UserRegisterActivity";
    public final static int TAKE_CAMERA = 6;
    private String dirName = "alsaniaRecog";
    private String registerFileName = "register_face.jpg";
    protected String photoPath;
    private Uri photoUri;
    private Button btnTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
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
            onFacePhoto();
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_user_register;
    }

    /**
     * Handles the photo the camera wrote to photoPath.
     */
    protected void onFacePhoto() {
        File photo = new File(photoPath);
        float[] feature = FaceFeatureUtils.faceFeature(photoPath);
        if (feature == null) {
            photo.delete();
            MyStringUtils.showToast(this, "未检测到人脸，请重新拍照");
            return;
        }
        // The photo itself becomes the avatar that the my tab shows.
        photo.renameTo(new File(photo.getParent(), registerFileName));

        SharedPreferences.Editor edit = getSharedPreferences("user_register", MODE_PRIVATE).edit();
        edit.putString("face_feature_register", FaceFeatureUtils.featureToString(feature));
        edit.putString("face_id_register", UUID.randomUUID().toString());
        edit.commit();

        MyStringUtils.showToast(this, "注册成功，请登录");
        finish();
    }
}
