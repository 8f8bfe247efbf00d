/*
 * Shows one photo with its classifier labels and leads on to celebrity recognition or face search.
 * onCreate starts loading the image with Glide, then on a worker thread copies the uri's content
 * to a cache file, labels it with identifyLabels, extracts the first face's feature, deletes the
 * copy and posts the labels back to the UI thread. The identified flag and faceFeatureStr, written
 * by that thread, gate onClick: until identification ends both buttons only toast, and after it
 * they still need a face to go on.
 */
package com.alsania.imageclassify.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.utils.PredictUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片详情：显示图片和识别出的标签，并可进行以图搜图和名人识别。
 * Extra "select_img_uri_str": the photo's uri, from the media store or from the camera. The labels
 * come from the classifier itself, so a new camera photo that is not in the database gets them too.
 */
public class ImgDetailInfoAcitvity extends BaseActivity implements View.OnClickListener {

    private String TAG = "ImgDetailInfoAcitvity";
    /**
     * Lets the anonymous runnables and listeners refer to the activity without writing
     * ImgDetailInfoAcitvity.this.
     */
    private ImgDetailInfoAcitvity activity = this;
    private TextView tvLabel;
    private String selectImgUri;
    /** 识别完成前为false */
    private boolean identified;
    /** 图片中第一张人脸的特征(128个浮点数以","连接)，没有人脸时为null */
    private String faceFeatureStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_detail_info);
        ImageView ivImg = (ImageView) findViewById(R.id.iv_img);
        tvLabel = (TextView) findViewById(R.id.tv_label);
        Button btnCelebrity = (Button) findViewById(R.id.btn_celebrity);
        Button btnFaceSearch = (Button) findViewById(R.id.btn_face_search);
        findViewById(R.id.iv_back).setOnClickListener(this);
        btnCelebrity.setOnClickListener(this);
        btnFaceSearch.setOnClickListener(this);

        selectImgUri = getIntent().getStringExtra("select_img_uri_str");
        Log.e(TAG, "selectImgUri:" + selectImgUri);
        // With no uri there is nothing to classify, so identification counts as finished at once.
        // faceFeatureStr stays null, so both buttons then report that no face was found.
        if (TextUtils.isEmpty(selectImgUri)) {
            tvLabel.setText("标签：无");
            identified = true;
            return;
        }
        Glide.with(this).load(selectImgUri).placeholder(R.drawable.detailpic_no).error(R.drawable.error).into(ivImg);
        tvLabel.setText("标签：识别中...");
        // 识别耗时，放在子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The classifier and face code work on a file path, while the uri may be a content
                // uri, hence the copy into the cache directory under a fixed name.
                File file = ImageUtils.copyToFile(activity, Uri.parse(selectImgUri),
                        new File(getCacheDir(), "img_detail.jpg"));
                final String labels = file == null ? null : identifyLabels(file.getAbsolutePath());
                // A face is only looked for when the file decoded as a picture; otherwise
                // faceFeatureStr stays null.
                if (labels != null) {
                    float[] feature = FaceFeatureUtils.faceFeature(file.getAbsolutePath());
                    faceFeatureStr = feature == null ? null : FaceFeatureUtils.featureToString(feature);
                }
                // The cache copy is not kept once the labels and the feature have been taken from
                // it.
                if (file != null) {
                    file.delete();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // identified is set only after faceFeatureStr was written on the worker
                        // thread, so enabling the buttons here lets them see the final face
                        // result.
                        identified = true;
                        tvLabel.setText("标签：" + (labels == null ? "无" : labels));
                    }
                });
            }
        }).start();
    }

    /**
     * The picture's labels as the album scan gives them: its 59-class labels, then the best of the
     * 2023 fine classes once and last, e.g. "男士, 男士3". Null when the file is no picture.
     */
    private String identifyLabels(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The picture is decoded with full 32-bit ARGB pixels.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A null bitmap means the file could not be decoded as an image, which the caller shows as
        // no labels.
        if (bitmap == null) {
            return null;
        }
        Bitmap processedImg = PredictUtils.processBitmap(bitmap);
        bitmap.recycle();
        // One slot per fine class, filled in place by identifyImage.
        float[] scores = new float[2023];
        PredictUtils.identifyImage(processedImg, scores);
        processedImg.recycle();

        // The last of equal best scores wins, as in LocalImageHelper.
        int best = 0;
        // With scores 0.2, 0.5, 0.5 the >= lets index 2 replace index 1, so the last of equal best
        // scores wins.
        for (int i = 1; i < scores.length; i++) {
            if (scores[i] >= scores[best]) {
                best = i;
            }
        }
        String label2023 = PredictApplication.getLabel(best);
        List<String> labels = new ArrayList<>();
        // Any 59-class label equal to the fine label is skipped, so that text appears only once,
        // added at the end.
        for (String label : PredictApplication.getTags(scores, true)) {
            if (!label.equals(label2023)) {
                labels.add(label);
            }
        }
        labels.add(label2023);
        // List.toString gives "[男士, 男士3]", and stripping the brackets leaves "男士, 男士3".
        return labels.toString().replace("[", "").replace("]", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_celebrity:
            case R.id.btn_face_search:
                // Both buttons share one gate: first wait for identification, then require a
                // detected face.
                if (!identified) {
                    MyStringUtils.showToast(activity, "正在识别，请稍候");
                } else if (faceFeatureStr == null) {
                    MyStringUtils.showToast(activity, "图片中没有检测到人脸，请重新选择图片");
                } else if (v.getId() == R.id.btn_celebrity) {
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);
                    // 5 marks a photo's details as the source. The celebrity screen gets only the
                    // uri and finds the face again itself.
                    bundle.putInt("my_celebr_img_from", 5);
                    ActivityHelper.jumpWithBundleNoFinish(activity, MyCelebrityDetectResultActivity.class, bundle);
                } else {
                    // The feature travels itself, since a camera photo has no face row to look up.
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);
                    bundle.putString("face_feature_str", faceFeatureStr);
                    bundle.putInt("my_face_searth_select_img_from", 3);
                    ActivityHelper.jumpWithBundleNoFinish(activity, MyFaceSearchResultByFeatureActivity.class, bundle);
                }
                break;
            default:
                break;
        }
    }
}
