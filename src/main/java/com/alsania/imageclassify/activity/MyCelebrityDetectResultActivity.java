package com.alsania.imageclassify.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.FaceFeatureUtils;
import com.alsania.imageclassify.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 名人识别结果：searches the face of the selected photo ("select_img_uri_str") in the celebrity
 * reference portraits shipped in assets/celebrity (one &lt;name&gt;.jpg per celebrity) and shows the
 * best match above ExtraKey.standardScore. "my_celebr_img_from" tells where the photo came from: 0
 * the old celebrity list or the camera, 5 a photo's details, 6 the celebrity list.
 */
public class MyCelebrityDetectResultActivity extends BaseActivity implements View.OnClickListener {

    private String TAG = "MyCeleDetResultActivity";
    /** The asset folder of the reference portraits, copied to files/celebrity. */
    private static final String CELEBRITY_DIR = "celebrity";

    private ImageView ivBackAlbum, ivFace;
    private TextView labelTitle, tvCelebrityName, tvCelebrityScore;

    private String selectImgUriStr;
    private int imgFrom;
    private String configPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_celebrity_detect_result);
        initView();
        initData();
    }

    private void initView() {
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        labelTitle = (TextView) findViewById(R.id.label_title);
        ivFace = (ImageView) findViewById(R.id.iv_face);
        tvCelebrityName = (TextView) findViewById(R.id.tv_celebrity_name);
        tvCelebrityScore = (TextView) findViewById(R.id.tv_celebrity_score);

        labelTitle.setText("名人识别");
        selectImgUriStr = getIntent().getStringExtra("select_img_uri_str");
        imgFrom = getIntent().getIntExtra("my_celebr_img_from", 0);
        Log.e(TAG, "selectImgUriStr:" + selectImgUriStr + ",imgFrom:" + imgFrom);
        Glide.with(this).load(selectImgUriStr).centerCrop()
                .placeholder(R.drawable.detailpic_no).error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivFace);
        ivBackAlbum.setOnClickListener(this);
    }

    /**
     * Finds the face of the photo, then scores it against every portrait's face; the portraits'
     * features are computed here each time.
     */
    private void initData() {
        configPath = getFilesDir().getAbsolutePath() + "/alsania/configure";
        File picture = ImageUtils.copyToFile(this, Uri.parse(selectImgUriStr),
                new File(getCacheDir(), "celebrity_detect.jpg"));
        float[] selectFeature = picture == null ? null : FaceFeatureUtils.faceFeature(picture.getAbsolutePath());
        if (selectFeature == null) {
            tvCelebrityName.setText("图片中没有检测到人脸");
            return;
        }

        CommonUtils.copyAssetsDir2Phone(this, CELEBRITY_DIR);
        File celebrityDir = new File(getFilesDir(), CELEBRITY_DIR);
        String[] fileNames = celebrityDir.list();
        Arrays.sort(fileNames);
        // Face i of the gallery owns indices i*128 to i*128+127 and has id i, its name names.get(i).
        List<String> names = new ArrayList<>();
        List<float[]> features = new ArrayList<>();
        for (String fileName : fileNames) {
            float[] feature = FaceFeatureUtils.faceFeature(new File(celebrityDir, fileName).getAbsolutePath());
            if (feature == null) {
                Log.e(TAG, "no face in " + fileName);
                continue;
            }
            names.add(fileName.substring(0, fileName.lastIndexOf('.')));
            features.add(feature);
        }
        int count = names.size();
        float[] allFeatures = new float[count * 128];
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = i;
            System.arraycopy(features.get(i), 0, allFeatures, i * 128, 128);
        }
        FaceCompare.nativeInit(configPath, 1);
        FaceCompare.nativeSearchInit(configPath, allFeatures, ids, count);
        float[] scores = new float[count];
        FaceCompare.nativeSearch(selectFeature, count, ids, scores);

        int best = -1;
        for (int i = 0; i < count; i++) {
            if (best < 0 || scores[i] > scores[best]) {
                best = i;
            }
        }
        Log.e(TAG, "names=" + names + ",scores=" + Arrays.toString(scores));
        // The comparison is strict, as in the face search: a score equal to the threshold is no
        // match.
        if (best >= 0 && scores[best] > ExtraKey.standardScore) {
            tvCelebrityName.setText("名人：" + names.get(best));
            tvCelebrityScore.setText(String.format("相似度：%.2f", scores[best]));
        } else {
            tvCelebrityName.setText("没有匹配的名人");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_album:
                finish();
                break;
        }
    }
}
