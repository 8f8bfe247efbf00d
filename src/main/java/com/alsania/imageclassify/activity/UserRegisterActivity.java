package com.alsania.imageclassify.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.alsania.androidsdk.AlsaniaImage;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Face registration. A camera photo with a face gives the 128-float feature saved in the
 * "user_register" preferences, and the photo becomes the avatar alsaniaRecog/register_face.jpg.
 * A photo without a face is refused and nothing is kept.
 */
public class UserRegisterActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = "UserRegisterActivity";
    public final static int TAKE_CAMERA = 6;
    /**
     * Most faces one detection reports; each takes 4 rect ints and 10 landmark ints.
     */
    private final static int MAX_FACE = 64;

    private String dirName = "alsaniaRecog";
    private String registerFileName = "register_face.jpg";
    private String photoPath;
    private Uri photoUri;
    private Button btnTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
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
        File file = createImageFile(dirName);
        photoPath = file.getAbsolutePath();
        photoUri = FileProvider7.getUriForFile(this, file);//通过FileProvider创建一个content类型的Uri
        intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent_camera, TAKE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_CAMERA && resultCode == RESULT_OK) {
            registerFace();
        }
    }

    private void registerFace() {
        File photo = new File(photoPath);
        float[] feature = new float[128];
        if (!getFaceFeature(this, photoPath, feature)) {
            photo.delete();
            MyStringUtils.showToast(this, "未检测到人脸，请重新拍照");
            return;
        }
        // The photo itself becomes the avatar that the my tab shows.
        photo.renameTo(new File(photo.getParent(), registerFileName));

        StringBuilder featureStr = new StringBuilder();
        for (int i = 0; i < feature.length; i++) {
            if (i > 0) {
                featureStr.append(",");
            }
            featureStr.append(feature[i]);
        }
        SharedPreferences.Editor edit = getSharedPreferences("user_register", MODE_PRIVATE).edit();
        edit.putString("face_feature_register", featureStr.toString());
        edit.putString("face_id_register", UUID.randomUUID().toString());
        edit.commit();

        MyStringUtils.showToast(this, "注册成功，请登录");
        finish();
    }

    /**
     * Finds the faces in the picture and fills feature with the 128 floats of the first one.
     * Returns false when there is no face.
     */
    public static boolean getFaceFeature(Context context, String path, float[] feature) {
        FaceCompare.nativeInit(context.getFilesDir().getAbsolutePath() + "/alsania/configure", 1);
        AlsaniaImage image = FaceFeatureUtils.readImage(path);
        int[] faces = new int[MAX_FACE * 4];
        int[] landmarks = new int[MAX_FACE * 10];
        int[] count = new int[1];
        float[] scores = new float[MAX_FACE];
        FaceCompare.nativeDetectAndLandmark(image.width, image.height, image.channels, image.data, faces, landmarks, count, scores);
        if (count[0] <= 0) {
            return false;
        }
        // The first face's landmarks are the 10 ints at the start of the array.
        FaceCompare.nativeFeature(image.width, image.height, image.channels, image.data, Arrays.copyOfRange(landmarks, 0, 10), feature);
        return true;
    }

    /**
     * Creates an empty IMG_yyyyMMdd_HHmmss.jpg under the external storage folder dirName, as the
     * camera's output.
     */
    public static File createImageFile(String dirName) {
        String photoName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File mFile = new File(dir, photoName);
        try {
            if (mFile.exists()) {
                mFile.delete();
            }
            mFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mFile;
    }
}
