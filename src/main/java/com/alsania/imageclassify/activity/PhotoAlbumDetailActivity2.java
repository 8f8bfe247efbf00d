/*
 * Shows the photos of one label, or the favourites, as a grid and as a full-screen pager, and lets
 * the user favourite, share, inspect and delete the photo on screen. Loading runs on a worker
 * thread, which hands the chosen list to the UI thread. There the grid adapter and the pager
 * adapter are both built on that same list object, so later removals must be followed by notifying
 * both. Page changes funnel through getImgUriStr, which records the selected index, Uri and media
 * id that the share, detail, delete and favourite actions read. The TYPE extra decides where the
 * list comes from and how the favourite button behaves.
 */
package com.alsania.imageclassify.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.adapter.MyAdapter;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册详情
 */
public class PhotoAlbumDetailActivity2 extends BaseActivity implements MatrixImageView.OnSingleTapListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    private String TAG = "PhotoAlbumDetailActvty2";
    private PredictApplication mContext;
    /**
     * Outer instance kept for use as the Context inside the anonymous listeners and Runnables,
     * where this refers to the inner class.
     */
    private PhotoAlbumDetailActivity2 activity;

    private AlbumViewPager albumViewpager;//全屏查看页
    private GridView gridView;//相册列表
    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;//大图适配器
    private MyAdapter myAdapter;//相册列表使用的适配器

    private View flPagerView;//viewPager父控件
    private View rlHeader;//viewPager头部
    private TextView tvLabelTitle;//标签标题
    private TextView tvCountView;//图片数量
    private ImageView ivBack;//viewPager返回键
    private ImageView ivBackAlbum;//返回相册列表

    private RadioGroup rgFooter;//图片分享删除等工具条
    private RadioButton rbtnShare;//分享
    private LinearLayout llFavourites;//收藏
    private ImageView ivFavourites;//收藏图标
    private TextView tvFavourites;//收藏文字
    private RadioButton rbtnDetail;//图片详情
    private RadioButton rbtnDelete;//删除
    private RelativeLayout rlAlbumTitleBar;//相册标题栏,全屏浏览图片不可见

    /**
     * Read by onSingleTap to change the system UI flags; it is set only when onCreate gets past
     * the initialisation check.
     */
    private View decorView;
    /**
     * One builder shared by the detail and delete dialogs; each call sets a new view on it before
     * create, and the cancelable flag set for the delete dialog stays on the builder.
     */
    private AlertDialog.Builder builder;

    private View dialogView;
    /**
     * Holds the most recently created dialog; the delete dialog's buttons dismiss whatever this
     * field holds at click time.
     */
    private AlertDialog dialog;

    /**
     * 1 loads the label's list and FavType loads the favourites; it also picks which branch the
     * favourite button runs.
     */
    private int type;
    private String label;
    /**
     * Edited in place by removals after a delete or an unfavourite, with both adapters notified
     * right after.
     */
    private List<LocalFile> currentLabelList = null;//当前标签的图片List<LocalFile>
    private List<LocalFile> favouritesImgsList;//收藏的图片列表
    private String selectImgUri;//当前选中图片的Uri
    /**
     * Also read by the detail and delete dialogs to re-fetch the Uri and id of the photo on
     * screen.
     */
    private int selectIndex;//当前选中的图片在列表的位置
    private int imgId;//图片在本地的唯一id
    private LocalImageHelper helper = LocalImageHelper.getInstance();//本地数据库helper
    /**
     * Set from the database by getImgUriStr, flipped by the favourite button in type 1, and
     * checked again by deleteImage.
     */
    private boolean favFlag;//默认没有收藏

    //收藏标签名称
    public static String LABEL_FAVOURITES = "我的收藏";
    /**
     * TYPE extra value that selects favourites mode.
     */
    public static int FavType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //无状态栏、标题栏
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags and the feature request above are set before setContentView; the
        // translucent flag makes the status bar see-through.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_photo_album_detail2);

        mContext = PredictApplication.getInstance();
        activity = this;
        //本地图片未初始化时直接关闭页面
        if (!LocalImageHelper.getInstance().isInited()) {
            // finish only schedules closing, so onCreate returns with no views bound and decorView
            // left null.
            finish();
        } else {
            Log.e(TAG,"initView");
            initView();
            decorView = getWindow().getDecorView();
        }
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridView);
        // label is both the key for the list query in showPhoto and the title shown for type 1.
        label = getIntent().getExtras().getString("LABEL");
        type = getIntent().getExtras().getInt("TYPE");//1,普通标签;2,收藏

        albumViewpager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        flPagerView = findViewById(R.id.fl_pagerview);
        rlHeader = findViewById(R.id.rl_header);
        rlAlbumTitleBar = (RelativeLayout) findViewById(R.id.rl_album_title_bar);
        tvLabelTitle = (TextView) findViewById(R.id.label_title);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        rgFooter = (RadioGroup) findViewById(R.id.rg_footer);
        rbtnShare = (RadioButton) findViewById(R.id.rbtn_share);
        llFavourites = (LinearLayout) findViewById(R.id.ll_favourites);
        ivFavourites = (ImageView) findViewById(R.id.iv_favourites);
        tvFavourites = (TextView) findViewById(R.id.tv_favourites);
        rbtnDetail = (RadioButton) findViewById(R.id.rbtn_detail);
        rbtnDelete = (RadioButton) findViewById(R.id.rbtn_delete);
        builder = new AlertDialog.Builder(this);

        // Page changes and single taps on the pager come back to this activity through the
        // interfaces it implements.
        albumViewpager.addOnPageChangeListener(this);
        albumViewpager.setOnSingleTapListener(this);
        ivBack.setOnClickListener(this);
        ivBackAlbum.setOnClickListener(this);
        rbtnShare.setOnClickListener(this);
        rbtnDetail.setOnClickListener(this);
        rbtnDelete.setOnClickListener(this);

        Log.e(TAG, "Label selected:" + label + ",type:" + type);

        // Loading starts last, once every view is bound, since its UI-thread callback writes to
        // tvLabelTitle and gridView.
        showPhoto();
    }

    private void showPhoto() {
        // The database work runs off the UI thread; views are touched only inside runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs first on this worker thread, so it has finished before the label query
                // below starts.
                helper.initImage();//初始化图片数据

                //耗时操作
                final List<LocalFile> labelFileList = helper.getLocalFileList_59(label);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 1 shows the label's images, none for a folder whose photos were
                        // deleted. For type 2, an empty favourites list returns before any
                        // adapter is created.
                        if (type == 1) {
                            //普通标签
                            currentLabelList = labelFileList;
                            tvLabelTitle.setText(label);
                        } else if (type == FavType) {
                            tvLabelTitle.setText(LABEL_FAVOURITES);
                            // Unlike the label query, the favourites query runs here on the UI
                            // thread.
                            favouritesImgsList = helper.queryAllFavouritesImg();
                            if (favouritesImgsList==null||favouritesImgsList.size()==0){
                                MyStringUtils.showToast(activity, "没有收藏的图片");
                                return;
                            }
                            currentLabelList = favouritesImgsList;
                            Log.e(TAG, "favouritesImgsList:" + currentLabelList);
                        }

                        // Reached for type 1 with any list, and for favourites only when some
                        // exist; the pager adapter is attached to the pager later, in
                        // showViewPager.
                        myAdapter = new MyAdapter(activity, currentLabelList);
                        viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(currentLabelList);
                        gridView.setAdapter(myAdapter);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * 显示viewPager
     */
    public void showViewPager(int position) {
        flPagerView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        rlAlbumTitleBar.setVisibility(View.GONE);

        albumViewpager.setAdapter(viewPagerAdapter);
        albumViewpager.setCurrentItem(position);
        // For example, position 0 in a list of 5 shows 1/5.
        tvCountView.setText((position + 1) + "/" + currentLabelList.size());

        AnimationSet set = new AnimationSet(true);
        // Zooms from 90% to full size about the pager's centre while fading in from 0.1 alpha,
        // both over 150 ms and run together as one set.
        Animation scale = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scale.setDuration(150);
        set.addAnimation(scale);
        Animation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(150);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
    }

    /**
     * 隐藏viewPager
     */
    private void hideViewPager() {
        flPagerView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        rlAlbumTitleBar.setVisibility(View.VISIBLE);

        AnimationSet set = new AnimationSet(true);
        // The reverse: shrink to 90% about the centre and fade to transparent over 150 ms.
        Animation scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scale.setDuration(150);
        set.addAnimation(scale);
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(150);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
        // Refreshes the grid so removals or favourite changes made in the pager show there.
        myAdapter.notifyDataSetChanged();
    }

    /**
     * ViewPager滑动的回调方法
     *
     * @param index 图片在列表中的位置
     */
    public void getImgUriStr(final int index) {
        // Called on each page change and again after a removal; the stored index, Uri and id are
        // what the footer actions use.
        this.selectIndex = index;
        Log.e(TAG, "selectIndex=" + selectIndex);

        selectImgUri = currentLabelList.get(index).getOriginalUri();
        imgId = currentLabelList.get(index).getMediaID();

        Log.e(TAG, "selectImgUri=" + selectImgUri + ",imgId:" + imgId);

        //收藏键
        if (helper.isFavourites(imgId)) {
            favFlag = true;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
        } else {
            favFlag = false;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
        }

        // A new listener replaces the old one on each call, so it always acts on the index passed
        // in here.
        llFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a label album the button toggles: it removes the favourite row if set, else
                // inserts one with the Uri and id; favFlag flips afterwards so the next tap goes
                // the other way.
                if (type == 1) {
                    //普通标签
                    if (favFlag) {
                        //取消收藏
                        ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
                        tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
                        helper.deleteFavouritesImg(imgId);
                        MyStringUtils.showToast(activity, "取消收藏");
                    } else {
                        //收藏图片
                        ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                        tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
                        helper.insertFavouriteImg(selectImgUri, imgId);
                        MyStringUtils.showToast(activity, "收藏成功");

                    }
                    favFlag = !favFlag;//切换收藏状态
                    myAdapter.notifyDataSetChanged();
                } else if (type == FavType) {
                    //收藏标签
                    imgId = currentLabelList.get(index).getMediaID();
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));

                    helper.deleteFavouritesImg(imgId);

                    //去除本地收藏标签图片列表中的imgId
                    MyStringUtils.removeFromList(currentLabelList, imgId);
                    MyStringUtils.showToast(activity, "取消收藏");
                    myAdapter.notifyDataSetChanged();
                    viewPagerAdapter.notifyDataSetChanged();

                    // Count after removal: with 3 left and index 1 it reads 2/3; if the removed
                    // photo was last, say index 2 with 2 left, index is past the end and it reads
                    // 2/2.
                    if (currentLabelList.size() > 1) {
                        if (index < currentLabelList.size()) {
                            tvCountView.setText((index + 1) + "/" + currentLabelList.size());
                        } else {
                            tvCountView.setText(index + "/" + currentLabelList.size());
                        }
                    } else if (currentLabelList.size() == 1) {
                        // A single remaining photo reads 1/1.
                        tvCountView.setText("1/" + currentLabelList.size());
                    }

                    // At the first position the text becomes 1 over the new size, whatever the
                    // branches above wrote.
                    if (index == 0) {
                        tvCountView.setText("1/" + currentLabelList.size());
                    }

                    // When nothing is left, for example after removing the only favourite, index 0
                    // first wrote 1/0, which is cleared here before the grid is shown again.
                    if (albumViewpager.getAdapter().getCount() == 0 || currentLabelList.size() == 0) {
                        tvCountView.setText("");
                        hideViewPager();
                        MyStringUtils.showToast(activity, "没有收藏的图片");
                    } else {
                        // The pager keeps its page, which now shows the next photo: select that one.
                        getImgUriStr(albumViewpager.getCurrentItem());
                    }
                }

            }
        });
    }

    /**
     * 显示隐藏头部和底部功能键
     */
    @Override
    public void onSingleTap() {
        // Header and footer each toggle on their own current visibility; a hide starts the fade
        // before setting GONE, a show sets VISIBLE before the fade so it can be seen.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation hideHeaderAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideHeaderAnimation.setDuration(300);
            rlHeader.startAnimation(hideHeaderAnimation);
            rlHeader.setVisibility(View.GONE);
            // The header's state also drives the ExtraKey system UI flags, hiding the status bar
            // with the header and restoring it when the header returns.
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);
            AlphaAnimation showHeaderAnimation = new AlphaAnimation(0.0f, 1.0f);
            showHeaderAnimation.setDuration(300);
            rlHeader.startAnimation(showHeaderAnimation);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }
        if (rgFooter.getVisibility() == View.VISIBLE) {
            AlphaAnimation hideFooterAnimation = new AlphaAnimation(1.0f, 0.0f);
            hideFooterAnimation.setDuration(300);
            rgFooter.startAnimation(hideFooterAnimation);
            rgFooter.setVisibility(View.GONE);
        } else {
            rgFooter.setVisibility(View.VISIBLE);
            AlphaAnimation showFooterAnimation = new AlphaAnimation(0.0f, 1.0f);
            showFooterAnimation.setDuration(300);
            rgFooter.startAnimation(showFooterAnimation);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideViewPager();
                break;
            case R.id.rbtn_share:
                // Shares the Uri recorded by the last getImgUriStr call.
                CommonUtils.shareImage(selectImgUri, this);
                break;
            case R.id.rbtn_detail:
                // Both dialogs are skipped while the activity is finishing, so none is shown on a
                // closing window.
                if (!isFinishing()) {
                    showDetailDialog();
                }
                break;
            case R.id.rbtn_delete:
                if (!isFinishing()) {
                    showDeleteDialog();
                }
                break;
            case R.id.iv_back_album:
                // Leaves the album entirely, unlike iv_back, which only returns from the pager to
                // the grid.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 显示详情引导对话框
     */
    private void showDetailDialog() {
        // A fresh view is inflated per call and set on the shared builder; the dialog is shown
        // first and its texts are filled in after, during the same UI-thread call.
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_img_detail, null);
        TextView tvLabel = dialogView.findViewById(R.id.tv_label);
        TextView tvPhotoAddr = dialogView.findViewById(R.id.tv_photo_addr);
        TextView tvPhotoTime = dialogView.findViewById(R.id.tv_photo_time);
        Button btnCelebrity = dialogView.findViewById(R.id.btn_celebrity);
        Button btnFaceSearch = dialogView.findViewById(R.id.btn_face_search);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();

        // Uri and id are re-read from selectIndex so the dialog describes the photo on screen.
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();
        imgId = currentLabelList.get(selectIndex).getMediaID();
        LocalFile labelDateGpsFile = helper.getLabelDateGps(imgId);

        //标签（23,59合并）
        String label2023 = labelDateGpsFile.getLabel2023();
        List<String> label59File = helper.getLabel59(imgId);
        List<String> labels = new ArrayList<>();
        // Merges both label sources without repeating label2023: label59 entries equal to it are
        // skipped and it is appended last, so label59 [cat, dog] with label2023 dog gives [cat,
        // dog].
        for (String label : label59File) {
            if (!label.equals(label2023)) {
                labels.add(label);
            }
        }
        labels.add(label2023);
        // List.toString gives [cat, dog]; stripping the brackets leaves cat, dog.
        tvLabel.setText("标签：" + labels.toString().replace("[", "").replace("]", ""));

        //位置
        if (labelDateGpsFile.getAddress() != null) {
            tvPhotoAddr.setText("位置：" + labelDateGpsFile.getAddress());
        } else {
            tvPhotoAddr.setText("位置：无");
        }

        //时间
        String dateStr = labelDateGpsFile.getDateStr();//格式：yyyy:MM:dd HH:mm:ss
        // Blank dates and dates shorter than 10 characters show none; otherwise the first 10
        // characters, the yyyy:MM:dd part, become yyyy/MM/dd.
        if (TextUtils.isEmpty(dateStr)) {
            tvPhotoTime.setText("时间：无");
        } else {
            if (dateStr.length() < 10) {
                tvPhotoTime.setText("时间：无");
            } else {
                dateStr = dateStr.substring(0, 10).replace(":", "/");
                tvPhotoTime.setText("时间：" + dateStr);
            }
        }

        // Face data is looked up once when the dialog opens; a null result makes both buttons show
        // a no-face toast instead of opening a result page.
        final LocalFile faceFeatureFile = helper.getFaceFeature(imgId);
        btnCelebrity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceFeatureFile == null) {
                    MyStringUtils.showToast(activity, "图片中没有检测到人脸，请重新选择图片");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);//选中图片的本地Uri路径
                    bundle.putInt("my_celebr_img_from", 5);
                    ActivityHelper.jumpWithBundleNoFinish(activity, MyCelebrityDetectResultActivity.class, bundle);
                }
            }
        });
        btnFaceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceFeatureFile == null) {
                    MyStringUtils.showToast(activity, "图片中没有检测到人脸，请重新选择图片");
                } else {
                    // For imgId 42 this gives 42_1.
                    String faceCountId = imgId + "_" + 1;//要检索的第一张脸
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);//选中图片的本地Uri路径
                    bundle.putString("face_count_id", faceCountId);
                    bundle.putInt("my_face_searth_select_img_from", 1);
                    ActivityHelper.jumpWithBundleNoFinish(activity, MyFaceSearchResultByFeatureActivity.class, bundle);
                }
            }
        });
    }

    /**
     * 显示删除确认对话框
     */
    private void showDeleteDialog() {
        // The view is kept in the dialogView field and set on the shared builder;
        // setCancelable(true) lets the back key dismiss the dialog like Cancel.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        builder.setView(dialogView).setCancelable(true);
        dialog = builder.create();
        dialog.show();
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs before the dismiss, and the dismiss happens whether or not it
                // succeeded.
                deleteImage();
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除图片
     */
    private void deleteImage() {
        // The Uri is resolved to a file path because the MediaStore lookup below matches on the
        // path.
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();
        imgId = currentLabelList.get(selectIndex).getMediaID();
        String imgRealPath = ImageUtils.getRealPathFromUri(this, Uri.parse(selectImgUri));//Uri实际的绝对路径
        Log.e(TAG, "deleteImage,imgRealPath:" + imgRealPath + ",selectImgUri:" + selectImgUri);

        boolean result;
        ContentResolver resolver = activity.getContentResolver();
        // Asks only for the _ID of the MediaStore row whose DATA column equals that path.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{imgRealPath}, null);

        // With a row found, it is deleted through its content Uri and success means exactly one
        // row went; with none, the file itself is deleted and success is File.delete's result. On
        // failure the list, database and views stay as they were, with no message.
        if (cursor != null && cursor.moveToFirst()) {
            long _id = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, _id);
            int deleteCount = activity.getContentResolver().delete(uri, null, null);
            // Tells observers of that Uri that its data changed.
            activity.getContentResolver().notifyChange(uri, null);
            result = deleteCount == 1;
        } else {
            File file = new File(imgRealPath);
            result = file.delete();
        }
        if (cursor != null) {
            cursor.close();
        }
        //删除收藏设置中的数据库数据
        if (result && (favFlag || helper.isFavourites(imgId))) {
            helper.deleteFavouritesImg(imgId);
        }

        //删除共同数据
        if (result) {
            //去除当前标签图片列表List中的imgId
            MyStringUtils.removeFromList(currentLabelList, imgId);

            //删除原始图片数据
            helper.deletePhoto(selectImgUri);

            //删除已标注图片数据
            helper.deletePhotoInTab_label_59(selectImgUri);

            // Reached only after a successful delete: the photo is out of the list and out of both
            // tables keyed by its Uri.
            MyStringUtils.showToast(activity, "删除成功");

            //刷新页面
            myAdapter.notifyDataSetChanged();
            // Both adapters are built on currentLabelList, so each is told of the removal.
            viewPagerAdapter.notifyDataSetChanged();

            // Unlike the favourite branch, the count is always selectIndex + 1 over the new size:
            // deleting index 1 of 4 gives 2/3.
            if (currentLabelList.size() > 1) {
                tvCountView.setText((selectIndex + 1) + "/" + currentLabelList.size());
            } else if (currentLabelList.size() == 1) {
                tvCountView.setText("1/" + currentLabelList.size());
            }

            if (selectIndex == 0) {
                tvCountView.setText("1/" + currentLabelList.size());
            }

            // When the list empties, the count is cleared and the view goes back to the grid.
            if (viewPagerAdapter == null || currentLabelList.size() == 0) {
                tvCountView.setText("");
                hideViewPager();
                MyStringUtils.showToast(activity, "没有图片");
            } else {
                // The pager keeps its page, which now shows the next photo: select that one.
                getImgUriStr(albumViewpager.getCurrentItem());
            }
        }
    }


    /**
     * Only page selection matters here; scroll progress and scroll state are ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager has no adapter until showViewPager sets one; selecting position 2 of 7 shows
        // 3/7.
        if (albumViewpager.getAdapter() != null) {
            String currentPager = (position + 1) + "/" + albumViewpager.getAdapter().getCount();
            tvCountView.setText(currentPager);
            getImgUriStr(position);//滑动到第position张图片的回调方法
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
