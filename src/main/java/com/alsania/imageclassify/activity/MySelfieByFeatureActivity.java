/*
 * Shows the user's selfie photos in a sticky-header grid and a full-screen pager, with favourite,
 * share, detail and delete actions for the page on screen. onCreate binds the views before loading
 * data. Loading needs a stored face-feature string in shared preferences and a non-empty selfie
 * list from LocalImageHelper; the one list is then handed to both the grid adapter and the pager
 * adapter. Each page change runs getImgUriStr, which sets the selection fields (index, URI, media
 * id, favourite flag), and the footer actions and dialogs read those fields, so they act on
 * whichever page was last selected. Deleting removes the image from MediaStore or disk, from
 * favourites and from the list, then refreshes both adapters and the counter, returning to the
 * grid when the list empties.
 */
package com.alsania.imageclassify.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.adapter.ImageSelfieByFeatureAdapter;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for grid item clicks, pager paging, single taps on the image
 * and button clicks, so all these callbacks read and write the same selection fields declared
 * further down.
 */
public class MySelfieByFeatureActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ViewPager.OnPageChangeListener, MatrixImageView.OnSingleTapListener, View.OnClickListener{

    private String TAG = "MySelfieByFeatureActivity";
    /**
     * Held as a field so the anonymous click listeners below can reach the activity, where this
     * would mean the listener.
     */
    private MySelfieByFeatureActivity activity = this;
    private StickyGridHeadersGridView gridView;
    private RelativeLayout rlAlbumTitleBar;
    private ImageView ivBackAlbum;
    private TextView labelTitle;

    private FrameLayout flPagerView;
    private AlbumViewPager albumViewpager;
    private RelativeLayout rlHeader;
    private ImageView ivBack;
    private TextView tvCountView;
    private TextView tvTitleRight;
    private RadioGroup rgFooter;
    private RadioButton rbtnShare;
    private RadioButton rbtnDetail;
    private RadioButton rbtnDelete;
    private LinearLayout llFavourites;
    private ImageView ivFavourites;
    private TextView tvFavourites;
    private View decorView;

    private ImageSelfieByFeatureAdapter adapter;
    private LocalImageHelper helper;
    private String configPath;

    private List<LocalFile> allSimilarImageList = new ArrayList<>();
    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;
    /**
     * Only its emptiness is checked here, as the sign that a face has been registered.
     */
    private String featureRegisterStr;
    /**
     * The same instance is passed to both the grid adapter and the pager adapter, and deleteImage
     * removes items from it before notifying each.
     */
    private List<LocalFile> allSelfieList = new ArrayList<>();//所有自拍照片
    float[] featureRegisterF = new float[128];//注册人脸特征的数组

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_selfie);
        // initView must run first, because initDate attaches the adapter to gridView and builds
        // the pager adapter from albumViewpager, both of which are looked up there.
        initView();
        initDate();
    }

    private void initDate() {
        helper = LocalImageHelper.getInstance();
        configPath = getFilesDir().getAbsolutePath() + "/alsania/configure";

        SharedPreferences userInfo = getSharedPreferences("user_register", Context.MODE_PRIVATE);
        // The default is an empty string, so a user who never registered gets the toast and no
        // list is loaded.
        featureRegisterStr = userInfo.getString("face_feature_register", "");
        if (TextUtils.isEmpty(featureRegisterStr)) {
            MyStringUtils.showToast(activity, "您还没有注册，请注册后再使用此功能");
        } else {
                allSelfieList = helper.getAllSelfieList(1);
                Log.e(TAG,"allSelfieList="+allSelfieList);
                if (allSelfieList.size()>0) {
                    // The adapters are built only on the first load that finds selfies.
                    if (adapter == null) {
                        adapter = new ImageSelfieByFeatureAdapter(activity, allSelfieList);
                        viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(allSelfieList);
                    }
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(this);

                } else {
                    MyStringUtils.showToast(activity,"没有相似图片，请自拍后重试");
                    return;
                }
        }
    }

    private void initView() {
        gridView = (StickyGridHeadersGridView) findViewById(R.id.grid_view);
        rlAlbumTitleBar = (RelativeLayout) findViewById(R.id.rl_album_title_bar);
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        labelTitle = (TextView) findViewById(R.id.label_title);

        flPagerView = (FrameLayout) findViewById(R.id.fl_pagerview);
        albumViewpager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        rlHeader = (RelativeLayout) findViewById(R.id.rl_header);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        rgFooter = (RadioGroup) findViewById(R.id.rg_footer);
        rbtnShare = (RadioButton) findViewById(R.id.rbtn_share);
        rbtnDetail = (RadioButton) findViewById(R.id.rbtn_detail);
        rbtnDelete = (RadioButton) findViewById(R.id.rbtn_delete);
        llFavourites = (LinearLayout) findViewById(R.id.ll_favourites);
        ivFavourites = (ImageView) findViewById(R.id.iv_favourites);
        tvFavourites = (TextView) findViewById(R.id.tv_favourites);
        decorView = this.getWindow().getDecorView();

        labelTitle.setText("我的自拍");
        // This builder is used by the detail dialog; showDeleteDialog replaces it with a fresh one
        // each time.
        builder = new AlertDialog.Builder(this);

        albumViewpager.addOnPageChangeListener(this);
        albumViewpager.setOnSingleTapListener(this);

        ivBack.setOnClickListener(this);
        ivBackAlbum.setOnClickListener(this);
        rbtnShare.setOnClickListener(this);
        rbtnDetail.setOnClickListener(this);
        rbtnDelete.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /*******************
     * viewpager listener
     ***********************************/
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The pager has no adapter until showViewPager sets one, so page events before that are
        // ignored.
        if (albumViewpager.getAdapter() != null) {
            // The counter is 1-based, e.g. position 0 with 12 pages shows "1/12".
            String currentPager = position + 1 + "/" + albumViewpager.getAdapter().getCount();
            tvCountView.setText(currentPager);
            // Keeps the selection fields and the favourite button in step with the page on screen.
            getImgUriStr(position);//获取该图片的uri
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSingleTap() {

        // Header and footer each toggle on their own visibility, with a 300 ms fade, and the
        // system UI flags follow the header.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            rlHeader.startAnimation(animation);
            rlHeader.setVisibility(View.GONE);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            rlHeader.startAnimation(animation);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }

        if (rgFooter.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            rgFooter.startAnimation(animation);
            rgFooter.setVisibility(View.GONE);
        } else {
            rgFooter.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            rgFooter.startAnimation(animation);
        }
    }

    /*******************
     * viewpager method
     ***********************************/

    private void hideViewPager() {
        // Swaps back to the grid and its title bar, then shrinks and fades the pager frame over
        // 200 ms.
        flPagerView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        rlAlbumTitleBar.setVisibility(View.VISIBLE);

        AnimationSet set = new AnimationSet(true);
        // The pivot is the frame's centre in pixels, e.g. a 1080x1920 frame scales around (540,
        // 960).
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                flPagerView.getWidth() / 2,
                flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(200);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the pager at the given index; the adapter is set again on every call, then the page
     * and counter are placed before the 300 ms grow-and-fade-in.
     */
    public void showViewPager(int index) {
        flPagerView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        rlAlbumTitleBar.setVisibility(View.GONE);
        albumViewpager.setAdapter(viewPagerAdapter);
        albumViewpager.setCurrentItem(index);
        // Uses the list size rather than the adapter count; both come from the same list.
        tvCountView.setText(index + 1 + "/" + allSelfieList.size());
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1f,
                flPagerView.getWidth() / 2,
                flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(300);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
    }


    /**
     * Selection state written by getImgUriStr and read by the share, detail, delete and favourite
     * handlers.
     */
    private boolean favFlag ;//收藏标志位，false:未收藏过，true:已经收藏过
    private String  selectImgUri;
    private int imgId;
    private int selectIndex;

    /**
     * 获取选中条目对应的uri
     * @param index
     */
    public void getImgUriStr(int index) {
        selectIndex = index;
        selectImgUri = allSelfieList.get(index).getOriginalUri();
        imgId = allSelfieList.get(index).getMediaID();
        Log.e("selectImgUri:", selectImgUri + ",imgId:" + imgId);
        // Favourite state is read from the database on each selection rather than cached per
        // image.
        favFlag = helper.isFavourites(imgId);

        if (favFlag) {//加过
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
        } else {
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
        }

        // A new listener replaces the old one on every selection; it reads imgId and selectImgUri
        // from the fields at click time, not from this call.
        llFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favFlag) {//收藏过－>点击取消收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
                    helper.deleteFavouritesImg(imgId);
                    MyStringUtils.showToast(activity,"取消收藏");
                } else {//没收藏过->点击收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
                    helper.insertFavouriteImg(selectImgUri, imgId);
                    MyStringUtils.showToast(activity,"收藏成功");
                }
                // Flipped after the database call, so the next tap on the same page does the
                // opposite action.
                favFlag = !favFlag;
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideViewPager();
                break;
            case R.id.rbtn_share:
                // Shares the URI last stored by getImgUriStr.
                CommonUtils.shareImage(selectImgUri,this);
                break;
            case R.id.rbtn_detail:
                // A dialog cannot be shown on a window that is going away, so nothing is shown
                // while the activity is finishing.
                if (activity.isFinishing()) {
                    return;
                }
                showDetailDialog();
                break;
            case R.id.rbtn_delete:
                if (activity.isFinishing()) {
                    return;
                }
                showDeleteDialog();
                break;
            case R.id.iv_back_album:
                finish();
                break;
        }
    }

    private View dialogView;
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private Button btnCancel;
    private Button btnConfirm;

    /**
     * 显示详情信息
     */
    private void showDetailDialog() {

        // This local view shadows the dialogView field, which only the delete dialog uses.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_img_detail, null,false);
        TextView tvLabel = (TextView) dialogView.findViewById(R.id.tv_label);
        TextView tvPhotoAddr = (TextView) dialogView.findViewById(R.id.tv_photo_addr);
        TextView tvPhotoTime = (TextView) dialogView.findViewById(R.id.tv_photo_time);

        Button btnCelebrity = (Button) dialogView.findViewById(R.id.btn_celebrity);
        Button btnFaceSearch = (Button) dialogView.findViewById(R.id.btn_face_search);
        LinearLayout llBtnItem = (LinearLayout) dialogView.findViewById(R.id.ll_btn_item);
        // The row with the celebrity and face-search buttons is hidden in this dialog.
        llBtnItem.setVisibility(View.GONE);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();

        // Re-reads URI and media id from selectIndex so the details match the page last selected.
        selectImgUri = allSelfieList.get(selectIndex).getOriginalUri();
        imgId = allSelfieList.get(selectIndex).getMediaID();
        Log.e(TAG, "selectImgUri=" + selectImgUri+",imgId="+imgId);
        LocalFile labelDateGpsFile = helper.getLabelDateGps(imgId);
        String label2023 = labelDateGpsFile.getLabel2023();

        List<String> label59File = helper.getLabel59(imgId);
        List<String> labels = new ArrayList<>();

        // The 2023-set label is dropped from the 59-set labels and then added once at the end,
        // e.g. ["cat", "dog"] with "dog" gives "cat, dog" after the brackets are stripped from
        // toString.
        for (String s : label59File) {//循环的是原来的 59标签
            if (!s.equals(label2023)) {//只保留不是2023类的标签
                labels.add(s);
            }
        }
        labels.add(label2023);
        tvLabel.setText("标签：" + labels.toString().replace("[", "").replace("]", ""));

        // A null address shows "无"; an empty one is shown as is.
        if (labelDateGpsFile.getAddress() != null) {
            tvPhotoAddr.setText("位置：" + labelDateGpsFile.getAddress());
        } else {
            tvPhotoAddr.setText("位置：无");
        }

        String dateStr = labelDateGpsFile.getDateStr();
        if (TextUtils.isEmpty(dateStr)) {
            tvPhotoTime.setText("时间：无");
        } else {
            // Only the first ten characters are kept, with colons as slashes, e.g. "2017:05:12
            // 10:20:30" becomes "2017/05/12"; shorter strings show "无".
            if (dateStr.length() < 10) {
                tvPhotoTime.setText("时间：无");
            } else {
                dateStr = dateStr.substring(0, 10).replace(":", "/");
                tvPhotoTime.setText("时间：" + dateStr);
            }
        }

    }

    private void showDeleteDialog() {
        // A new builder each time, so this dialog never carries the detail dialog's view.
        builder = new AlertDialog.Builder(activity);
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm, null);
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);

        // Cancelable, so back or a tap outside closes it without deleting.
        builder.setView(dialogView)
                .setCancelable(true);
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
                // deleteImage only logs this argument and deletes the path it reads from
                // selectIndex.
                deleteImage(selectImgUri);//删除并刷新
                dialog.dismiss();
            }
        });
    }

    /**
     * 删除图片
     * @param imgPath
     */
    private void deleteImage(String imgPath) {
        // The selection is refreshed from selectIndex, and the refreshed path is the one deleted.
        selectImgUri = allSelfieList.get(selectIndex).getOriginalUri();
        imgId = allSelfieList.get(selectIndex).getMediaID();
        // MediaStore's DATA column holds file paths, so the content URI is turned into a path
        // before the lookup.
        String imgRealPath = ImageUtils.getRealPathFromUri(activity, Uri.parse(selectImgUri));//content -> 文件绝对路径
        Log.e(TAG, "deleteImage,imgRealPath:" + imgRealPath + ",imgPath" + imgPath);
        boolean result = false;
        //删除文件
        ContentResolver resolver = activity.getContentResolver();
        // Looks up the MediaStore row whose file path matches, asking only for its _ID.
        Cursor cursor = MediaStore.Images.Media.query(resolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID},
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{imgRealPath},
                null);

        // When a row exists it is deleted through its content URI, and success means exactly one
        // row was removed.
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = ContentUris.withAppendedId(contentUri, id);
            int count = activity.getContentResolver().delete(uri, null, null);//删除照片
            // Tells observers of that URI that the image is gone.
            activity.getContentResolver().notifyChange(uri, null);
            if (count == 1) {
                result = true;
            } else {
                result = false;
            }
        } else {
            // With no MediaStore row, the file is deleted from disk directly and File.delete's
            // result decides success.
            File file = new File(imgRealPath);
            result = file.delete();
        }
        cursor.close();

        //删除收藏夹中数据库记录
        boolean fav = helper.isFavourites(imgId);
        // favFlag is from the last selection and fav is fresh from the database; either one
        // removes the favourite record, and this runs even if the file deletion failed.
        if (favFlag || fav) {//favFlag true：删除之前收藏过 ；  db insert 了已收藏
            helper.deleteFavouritesImg(imgId);
        }

        if (result) {
            // The list, the photo table and both adapters are updated only after a successful
            // deletion.
            MyStringUtils.removeFromList(allSelfieList,imgId);
            helper.deletePhoto(selectImgUri);
            MyStringUtils.showToast(activity,"删除成功");
            adapter.notifyDataSetChanged();
            viewPagerAdapter.notifyDataSetChanged();

            // The page now shown becomes the selection, and the counter shows it 1-based. For
            // example, deleting index 2 of 5 shows "3/4".
            if (allSelfieList.size() > 0) {
                // The size check matters: with no items left, the current page has no list entry
                // to read.
                getImgUriStr(albumViewpager.getCurrentItem());
            }
            // After getImgUriStr, selectIndex is the current page, so the counter shows it
            // 1-based; one item left shows "1/1".
            if (allSelfieList.size() > 1) {
                tvCountView.setText(selectIndex + 1 + "" + "/" + allSelfieList.size());
            } else if (allSelfieList.size() == 1) {
                tvCountView.setText("1/" + allSelfieList.size());
            }

            // This check runs before the empty-list case below, which clears the "1/0" it would
            // leave once the last image is deleted.
            if (selectIndex == 0) {
                tvCountView.setText("1" + "/" + allSelfieList.size());
            }

            //刷新ui，刷新页面
            if (allSelfieList.size() == 0) {//删除后没有图片
                // With nothing left, the counter is cleared and the grid is shown again.
                tvCountView.setText("");
                hideViewPager();
                MyStringUtils.showToast(activity,"没有图片");
            }
        }
    }

}
