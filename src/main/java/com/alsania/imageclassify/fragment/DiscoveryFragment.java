/*
 * Hosts a screen with two tiles: one starts the system camera writing into a newly created jpg,
 * and the other opens the celebrity list activity. For a capture, onClick asks createImageFile for
 * a file, turns it into a content uri with FileProvider7, stores that uri in photoUri and starts
 * the camera with request code TAKE_CAMERA. onActivityResult then passes the same uri as a string
 * to the image detail activity. photoUri is saved to the instance-state bundle under "photo_uri"
 * and read back in onCreateView, so the uri survives if the fragment is recreated while the camera
 * is open.
 */
package com.alsania.imageclassify.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.MyCelebrityDetectListByLocalActivity;
import com.alsania.imageclassify.activity.ImgDetailInfoAcitvity;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Discovery tab. One tile opens the system camera, the other opens the celebrity list
 * (MyCelebrityDetectListByLocalActivity).
 */
public class DiscoveryFragment extends Fragment implements View.OnClickListener {
    private String TAG = "DiscoveryFragment";
    private Context context;

    private String photoPath;
    /**
     * Request code for the camera launch, matched in onActivityResult; results with any other code
     * are ignored there.
     */
    public static final int TAKE_CAMERA = 6;

    /**
     * 图片名称 格式化 年月日_时分秒
     */
    private String photonameFormate;

    /**
     * 原始照片名称
     */
    private String photoName;

    private Uri photoUri;


    /**
     * The framework recreates fragments through the empty constructor, so on that path the context
     * field stays null.
     */
    public DiscoveryFragment() {
    }

    @SuppressLint("ValidFragment")
    public DiscoveryFragment(Context context) {
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View discoveryView = inflater.inflate(R.layout.fragment_discovery, container, false);
        // The camera may outlive this screen: the capture's uri comes back with the saved state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        FrameLayout flFaceSearch = discoveryView.findViewById(R.id.fl_face_search);
        FrameLayout flCelebrityDetect = discoveryView.findViewById(R.id.fl_celebrity_detect);

        flFaceSearch.setOnClickListener(this);
        flCelebrityDetect.setOnClickListener(this);
        return discoveryView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_face_search:
                // The camera writes the photo into a new file, through a content uri.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is created before the camera starts, and the uri kept in photoUri is
                // the content uri, not the file path.
                photoUri = FileProvider7.getUriForFile(getActivity(), createImageFile());
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Calling startActivityForResult on the fragment sends the result back to this
                // fragment's onActivityResult along with TAKE_CAMERA.
                startActivityForResult(cameraIntent, TAKE_CAMERA);

                break;
            case R.id.fl_celebrity_detect:
                Intent celebrIntent = new Intent();
                celebrIntent.setClass(getActivity(), MyCelebrityDetectListByLocalActivity.class);
                startActivity(celebrIntent);

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestCode" + requestCode);
        // Only a successful capture with this request code moves on. If the capture is cancelled,
        // the detail screen does not open and the empty file made in createImageFile stays in
        // place.
        if (resultCode == Activity.RESULT_OK && requestCode == TAKE_CAMERA) {
            Intent intent = new Intent(getActivity(), ImgDetailInfoAcitvity.class);
            // photoUri was set in onClick or restored from saved state; the detail activity
            // receives it under "select_img_uri_str" as a string.
            intent.putExtra("select_img_uri_str", photoUri.toString());
            startActivity(intent);

            Log.e(TAG, "onActivityResult:");
        }
    }

    /**
     * 创建图片文件
     */
    private File createImageFile() {
        // The name has one-second resolution, so two captures within the same second get the same
        // file name, and the delete-then-create step below replaces the earlier file.
        photonameFormate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        photoName = "IMG_" + photonameFormate + ".jpg";
        File tmpDir;
        // When external storage is mounted, photos go to an alsaniaRecog folder at the storage
        // root. Otherwise they go to the app-specific Pictures/alsaniaRecog folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String camPth = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "alsaniaRecog";
            tmpDir = new File(camPth);
        } else {
            ContextWrapper cw = new ContextWrapper(getActivity());
            tmpDir = cw.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + "alsaniaRecog");
        }
        // mkdirs also creates any missing parent folders; its boolean result is not checked.
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        File mTempFile = new File(tmpDir, photoName);
        try {
            // Deleting and then recreating leaves an empty file for the camera to fill. An
            // IOException is only printed, and the File object is still returned.
            if (mTempFile.exists()) {
                mTempFile.delete();
            }
            mTempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Records the absolute path alongside the uri that onClick builds from the returned file.
        photoPath = mTempFile.getAbsolutePath();
        return mTempFile;
    }

}
