/*
 * Shows the device's local images in a grid and lets the user open them full screen, take a new
 * photo, and send one image's uri to ImgDetailInfoAcitvity. The image list is loaded from
 * LocalImageHelper on a background thread and handed to the grid on the UI thread; that same list,
 * kept in currentLabelList, backs the grid adapter, the full-screen AlbumViewPager and
 * getImgUriStr, so all three index the same positions. Tapping a tile shows the pager at that
 * position and records its uri in selectImgUri, which the detail button sends on. The camera
 * button creates an empty jpg file, wraps it in a content uri and starts the system camera with
 * it. The detail screen then opens from onActivityResult, or from onResume if photoUri is still
 * set, and photoUri is kept in the saved state between the two.
 */
package com.alsania.imageclassify.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.ImgDetailInfoAcitvity;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.zhy.base.fileprovider.FileProvider7;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 展示本地所有图片
 */
public class PhotosFragment extends Fragment implements View.OnClickListener, MatrixImageView.OnSingleTapListener {

    private String TAG = "PhotosFragment";
    private ImageView ivCamera;
    private GridView gridViewPhotos;
    private FrameLayout flPagerView;
    private AlbumViewPager albumviewpager;
    private RelativeLayout rlPhotosTitlebar;
    private RelativeLayout itemHeader;
    private RelativeLayout rlHeadBar;
    private ImageView itemBack;
    private TextView itemCount;
    private ImageView ivImgDetail;
    private RadioGroup radioGroup;
    private PredictApplication mApplication;
    private LocalImageHelper helper;
    /**
     * Request code passed to startActivityForResult; onActivityResult compares against it to
     * recognise the capture result.
     */
    public final static int TAKE_CAMERA = 6;
    /**
     * Set by getImgUriStr when a tile is tapped or a pager page is selected, and read when the
     * detail button is tapped; it stays null until one of those happens.
     */
    private String selectImgUri;
    private String photoPath;
    private String photoName;
    private String photonameFormate;
    public String cameraUri;
    /**
     * Content uri of the file the camera writes to, set in onClick and cleared once the capture
     * has been handled in onActivityResult or onResume.
     */
    private Uri photoUri;
    /**
     * Stays null until a background load returns a non-empty list; entries are read by position
     * from here by the grid, the pager and getImgUriStr.
     */
    private List<LocalFile> currentLabelList = null;
    /**
     * Window root view whose system UI flags onSingleTap switches while the header is toggled.
     */
    private View decorView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //数据初始化
        mApplication = PredictApplication.getInstance();
        helper = LocalImageHelper.getInstance();

        decorView = getActivity().getWindow().getDecorView();
        // The camera may outlive this screen: the capture's uri comes back with the saved state.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or the capture uri is lost when the
        // activity is recreated.
        outState.putParcelable("photo_uri", photoUri);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_photos, container, false);
        Log.e(TAG, "onCreateView");
        initView(view);
        return view;
    }

    /**
     * 界面控件初始化
     */
    private void initView(View view) {
        ivCamera = (ImageView) view.findViewById(R.id.iv_camera);
        gridViewPhotos = (GridView) view.findViewById(R.id.gv_photos);
        flPagerView = (FrameLayout) view.findViewById(R.id.fl_pagerview);
        albumviewpager = (AlbumViewPager) view.findViewById(R.id.albumviewpager);
        itemHeader = (RelativeLayout) view.findViewById(R.id.item_header);
        itemBack = (ImageView) view.findViewById(R.id.item_back);
        itemCount = (TextView) view.findViewById(R.id.item_count);
        ivImgDetail = (ImageView) view.findViewById(R.id.iv_img_detail);
        rlPhotosTitlebar = (RelativeLayout) view.findViewById(R.id.rl_photos_titlebar);
        rlHeadBar = (RelativeLayout) view.findViewById(R.id.rl_header_bar);
        // Looked up in the activity's layout rather than the fragment's, so the activity's view
        // must already exist when onCreateView runs; the pager hides this group while it is open.
        radioGroup = (RadioGroup) getActivity().findViewById(R.id.rd_group);


        ivCamera.setOnClickListener(this);
        itemBack.setOnClickListener(this);
        ivImgDetail.setOnClickListener(this);


        // Page changes update the "n/total" counter and the selected uri; single taps on a page
        // toggle the header bar.
        albumviewpager.setOnPageChangeListener(pagerChangerListener);
        albumviewpager.setOnSingleTapListener(this);

        showPhotos();
    }

    private void showPhotos() {
        // The image store is queried off the main thread; views are touched only inside
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // When initImage returns 2, updateImage also runs before the list is read, so the
                // list reflects that update.
                int value = helper.initImage();
                Log.e(TAG, "value:" + value);
                if (value == 2) {
                    helper.updateImage();
                    Log.e(TAG, "updateImage");
                }
                // Only the images filed under the first entry of ExtraKey.categoryStrs are shown.
                final List<LocalFile> localFileList = helper.getLocalFileList_59(ExtraKey.categoryStrs[0]);

                // A screen left before the load finished has no activity to show it in.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result leaves the grid with no adapter and keeps
                        // currentLabelList as it was.
                        if (localFileList.size() != 0) {
                            currentLabelList = localFileList;
                            MyAdapter adapter = new MyAdapter(activity, currentLabelList);
                            gridViewPhotos.setAdapter(adapter);
                        }
                    }
                });
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera:
                // With EXTRA_OUTPUT set, the camera writes the full image to photoUri, which is
                // why onActivityResult never reads the returned Intent.
                Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = createImageFile();
                photoUri = FileProvider7.getUriForFile(getActivity(), file);//通过FileProvider创建一个content类型的Uri

                intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // The result returns to this fragment's onActivityResult with request code
                // TAKE_CAMERA.
                startActivityForResult(intent_camera, TAKE_CAMERA);
                break;
            case R.id.item_back:
                hideViewPager();
                break;
            case R.id.iv_img_detail:

                Intent intent = new Intent(getActivity(), ImgDetailInfoAcitvity.class);
                // Uses the same extra key as the camera path, so the detail screen receives either
                // a gallery uri or a capture uri the same way.
                intent.putExtra("select_img_uri_str", selectImgUri);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture opens the detail screen here; cancelled captures fall through
        // to the clearing step below.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_CAMERA) {
                //系统相机拍照返回
                getResultData();
                Intent intent = new Intent(getActivity(), ImgDetailInfoAcitvity.class);
                intent.putExtra("select_img_uri_str", photoUri.toString());
                startActivity(intent);
                Log.e(TAG, "onActivityResult:" + photoUri.toString()+",\n photoPath:"+photoPath);

            }
        }
        // The capture is handled (or cancelled) here, so onResume must not open it again.
        if (requestCode == TAKE_CAMERA) {
            photoUri = null;
        }
        Log.e(TAG, "onActivityResult:" + requestCode);
    }


    /**
     * Copies photoUri into the public cameraUri and returns it, so photoUri must still be set when
     * this is called.
     */
    public String getResultData() {
        cameraUri = photoUri.toString();
        return cameraUri;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume1:" + photoUri);
        // onActivityResult runs before this and clears photoUri once it has handled the capture,
        // so a capture does not open the detail screen a second time here.
        if (photoUri != null) {
            Intent intent = new Intent(getActivity(), ImgDetailInfoAcitvity.class);
            intent.putExtra("select_img_uri_str", photoUri.toString());
            startActivity(intent);
            // Cleared so that a later resume does not open the same capture again.
            photoUri =  null;
            Log.e(TAG, "onResume2:" + photoUri);
        }
    }

    private File createImageFile() {

        // The yyyyMMdd_HHmmss pattern has one-second resolution, so two captures within the same
        // second map to the same file name.
        photonameFormate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        photoName = "IMG_" + photonameFormate + ".jpg";
        File dir = null;
        // With mounted external storage the photo goes to a shared alsaniaRecog folder; otherwise
        // it goes to the app's own pictures folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "alsaniaRecog");
        } else {
            //应用专属的外部存储目录
            ContextWrapper cw = new ContextWrapper(getActivity());
            dir = cw.getExternalFilesDir(Environment.DIRECTORY_PICTURES + File.separator + "alsaniaRecog");
        }
        // A failed mkdirs is not checked here; a failure would show up in createNewFile below.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File mFile = new File(dir, photoName);

        try {
            // An existing file with the same name is deleted and recreated empty, so the camera
            // always writes into a fresh file.
            if (mFile.exists()) {
                mFile.delete();
            }
            // An IOException is only printed, and the File is returned either way.
            mFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Kept only for the log line in onActivityResult.
        photoPath = mFile.getAbsolutePath();

        return mFile;
    }

    private void getImgUriStr(int position) {
        // position must be valid for currentLabelList, because grid and pager positions are both
        // indexes into that list.
        selectImgUri = currentLabelList.get(position).getOriginalUri();
        Log.e("selectImgUri", selectImgUri);
    }

    private void showViewPager(int currentClickPosition) {

        flPagerView.setVisibility(View.VISIBLE);
        gridViewPhotos.setVisibility(View.GONE);
        rlPhotosTitlebar.setVisibility(View.GONE);

        // A new pager adapter is built over currentLabelList on each open, so the pager shows the
        // same order as the grid.
        albumviewpager.setAdapter(albumviewpager.new LocalViewPagerAdapter(currentLabelList));
        albumviewpager.setCurrentItem(currentClickPosition);

        AnimationSet animSet = new AnimationSet(true);
        // The float pivot arguments are absolute pixels, so a pager 1080 px wide and 1920 px high
        // scales around (540, 960), its centre.
        ScaleAnimation scalAnim = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scalAnim.setDuration(300);
        animSet.addAnimation(scalAnim);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
        alphaAnim.setDuration(300);
        animSet.addAnimation(alphaAnim);
        flPagerView.startAnimation(animSet);

        // The activity's radio group is hidden while the pager is open and shown again in
        // hideViewPager.
        radioGroup.setVisibility(View.GONE);
    }

    private void hideViewPager() {
        // Visibility switches immediately; the 200 ms scale-down and fade to 0 still play on the
        // frame as it leaves.
        flPagerView.setVisibility(View.GONE);
        gridViewPhotos.setVisibility(View.VISIBLE);
        rlPhotosTitlebar.setVisibility(View.VISIBLE);

        AnimationSet animSet = new AnimationSet(true);
        ScaleAnimation scalAnim = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scalAnim.setDuration(200);
        animSet.addAnimation(scalAnim);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(200);
        animSet.addAnimation(alphaAnim);
        flPagerView.startAnimation(animSet);

        ((BaseAdapter) gridViewPhotos.getAdapter()).notifyDataSetChanged();

        radioGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSingleTap() {
        // The header's visibility decides the direction: a visible header fades out over 300 ms
        // and the ExtraKey.optionStatusHide flags are applied, otherwise the header is shown and
        // optionStatusShow is applied.
        if (rlHeadBar.getVisibility() == View.VISIBLE) {
            AlphaAnimation exitTitleBar = new AlphaAnimation(1.0f, 0.0f);
            exitTitleBar.setDuration(300);
            rlHeadBar.startAnimation(exitTitleBar);
            rlHeadBar.setVisibility(View.GONE);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            AlphaAnimation showTitleBar = new AlphaAnimation(0.0f, 1.0f);
            showTitleBar.setDuration(300);
            rlHeadBar.setVisibility(View.VISIBLE);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }
    }

    /**
     * Keeps the "n/total" counter and selectImgUri in step with the page being shown.
     */
    private ViewPager.OnPageChangeListener pagerChangerListener = new ViewPager.OnPageChangeListener() {
        String currentPager;

        @Override
        public void onPageSelected(int position) {
            if (albumviewpager != null) {
                // Positions are zero-based, so position 2 in a pager of 10 images shows "3/10".
                currentPager = (position + 1) + "/" + albumviewpager.getAdapter().getCount();
                itemCount.setText(currentPager);
                getImgUriStr(position);
            }else {
                itemCount.setText("1/"+albumviewpager.getAdapter().getCount());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    /**
     * Binds the LocalFile list to grid cells, loading each thumbnail asynchronously through
     * Universal Image Loader.
     */
    public class MyAdapter extends BaseAdapter {

        private Context m_context;

        /**
         * 图片加载相关
         */
        List<LocalFile> paths;
        private LayoutInflater mInflater;
        DisplayImageOptions options;
        public LocalFile mLocalFile;

        public MyAdapter(Context context, List<LocalFile> paths) {

            this.m_context = context;

            this.paths = paths;

            // Thumbnails are cached in memory only; one placeholder covers empty, loading and
            // failed states, RGB_565 uses 2 bytes per pixel instead of 4, and the target width is
            // the application's quarter width with height 0.
            this.options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.detailpic_no)
                    .showImageOnFail(R.drawable.detailpic_no)
                    .showImageOnLoading(R.drawable.detailpic_no)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .setImageSize(new ImageSize(((PredictApplication) context.getApplicationContext()).getQuarterWidth(), 0))// 设置压缩尺寸
                    .displayer(new SimpleBitmapDisplayer())// 简单显示即可
                    .build();
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public LocalFile getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for every position, so item ids cannot tell cells apart.
            return 0;
        }

        /**
         * 在更新视图时调用此函数
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view without a ViewHolder tag is treated like a new one and re-inflated.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.grid_list_item, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final ImageView imageView = viewHolder.imageView;

            // Overwritten on each bind, so it holds the last cell drawn, not the user's selection.
            mLocalFile = paths.get(position);
            Log.e("mLocalFile:", mLocalFile.getOriginalUri());
            /**
             * 显示图片 从网络或本地
             */
            ImageLoader.getInstance().displayImage(mLocalFile.getOriginalUri(), new ImageViewAware(viewHolder.imageView), options, null, null, mLocalFile.getOrientation());

            // The listener is set again on each bind so that a recycled cell opens the position it
            // currently shows; getImgUriStr is also called here so the tapped image is recorded
            // even if the pager reports no page change for its starting item.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                /**
                 * 全屏显示选中的图片并记录其Uri
                 */
                @Override
                public void onClick(View v) {
                    showViewPager(position);
                    getImgUriStr(position);
                }
            });

            return convertView;
        }

        /**
         * Caches the cell's ImageView so recycled cells skip findViewById.
         */
        private class ViewHolder {
            ImageView imageView;
        }
    }
}
