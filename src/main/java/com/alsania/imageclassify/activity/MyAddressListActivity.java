/*
 * Shows the images passed in the intent under "my_addr_list" as a sticky-header grid and as a
 * full-screen pager, with share, detail, delete and favourite actions for the image on the current
 * page. initData fetches each image's full record through LocalImageHelper, stores addresses for
 * records with no city, then binds the grid adapter and the pager adapter to the one shared
 * addrFileList. onPageSelected calls getImgUriStr, which sets selectIndex, selectImgUri, imgId and
 * favFlag. The detail, delete and favourite handlers all act on those fields. Deleting removes the
 * media entry or file, trims addrFileList, refreshes both adapters and returns to the grid once
 * the list is empty.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.adapter.ImageAddrInfoAdapter;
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
 * The activity is its own pager, single-tap and click listener, so every pager, image and button
 * event is handled in this class.
 */
public class MyAddressListActivity extends BaseActivity implements ViewPager.OnPageChangeListener, MatrixImageView.OnSingleTapListener, View.OnClickListener {

    private String TAG = "MyAddressListActivity";
    /**
     * Kept so that anonymous listeners can pass the activity where `this` would be the listener
     * object.
     */
    private MyAddressListActivity activity = this;

    private StickyGridHeadersGridView gridView;
    private RelativeLayout rlAlbumTitleBar;
    private ImageView ivBackAlbum;
    private TextView labelTitle;

    /**
     * Entries from the intent; only their media IDs are used, to fetch the full records into
     * addrFileList.
     */
    private List<LocalFile> clusterFileList = new ArrayList<>();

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

    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;
    private View decorView;

    private ImageAddrInfoAdapter adapter;
    /**
     * Current-page state, written by getImgUriStr and re-read by the detail, delete and favourite
     * handlers.
     */
    private int selectIndex;
    private String selectImgUri;
    private int imgId;

    /**
     * Tracks whether imgId is a favourite; the favourite click reads it to choose insert or
     * delete, then flips it.
     */
    private boolean favFlag;
    private LocalImageHelper helper;
    /**
     * The single list behind both the grid adapter and the pager adapter, so a removal shows in
     * both once each is notified.
     */
    private List<LocalFile> addrFileList = new ArrayList<>();
    /**
     * Records with no city, collected so that addAddress2DB can fill them in one call.
     */
    private List<LocalFile> addrIsNullImgList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_selfie);

        // initView must run first, because initData uses gridView and albumViewpager.
        initView();
        initData();
    }

    private void initData() {
        clusterFileList = getIntent().getExtras().getParcelableArrayList("my_addr_list");
        helper = LocalImageHelper.getInstance();
        for(LocalFile localFile:clusterFileList){
            // Each intent entry is replaced by the helper's full record for the same media ID.
            LocalFile addrInfoFile = helper.getOneImgAllDataByImageid(localFile.getMediaID());
            addrFileList.add(addrInfoFile);
            // A null city and the literal text "null" both count as a missing address.
            if (addrInfoFile.getCity()==null||addrInfoFile.getCity().equals("null")){
                addrIsNullImgList.add(addrInfoFile);
            }
        }
        // The two branches differ only in whether addresses are stored and the records fetched
        // again before the adapters are bound.
        if (addrIsNullImgList.size()!=0){
            helper.addAddress2DB(addrIsNullImgList);
            // reload the entries now that the missing addresses are stored
            addrFileList.clear();
            for(LocalFile localFile:clusterFileList){
                LocalFile addrInfoFile = helper.getOneImgAllDataByImageid(localFile.getMediaID());
                addrFileList.add(addrInfoFile);
            }
            if (addrFileList.size()!=0){
                // Both adapters are created only once and wrap the same addrFileList; the pager
                // adapter is an inner-class instance bound to albumViewpager.
                if (adapter == null) {
                    adapter = new ImageAddrInfoAdapter(this,addrFileList);
                    viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(addrFileList);
                }
                gridView.setAdapter(adapter);
            }else{
                // An empty result leaves the grid without an adapter and shows a toast.
                MyStringUtils.showToast(this,"没有图片");
            }
        }else{
            if (addrFileList.size()!=0){
                if (adapter == null) {
                    adapter = new ImageAddrInfoAdapter(this,addrFileList);
                    viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(addrFileList);
                }
                gridView.setAdapter(adapter);
            }else{
                MyStringUtils.showToast(this,"没有图片");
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

        //set view
        decorView = getWindow().getDecorView();
        labelTitle.setText("地点");
        // This builder serves showDetailDialog; showDeleteDialog replaces it with a new one, which
        // later detail dialogs then reuse.
        builder = new AlertDialog.Builder(this);

        //set listener
        albumViewpager.addOnPageChangeListener(this);
        albumViewpager.setOnSingleTapListener(this);
        ivBack.setOnClickListener(this);
        ivBackAlbum.setOnClickListener(this);
        rbtnShare.setOnClickListener(this);
        rbtnDetail.setOnClickListener(this);
        rbtnDelete.setOnClickListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (albumViewpager.getAdapter() != null) {
            // Java adds position + 1 before the string is joined, so position 2 of 5 pages reads
            // "3/5".
            String currentPager = position + 1 + "/" + albumViewpager.getAdapter().getCount();
            tvCountView.setText(currentPager);

            // Keeps the selection fields and the favourite icon in step with the visible page.
            getImgUriStr(position);

        }
    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSingleTap() {
        // Each tap flips the header, footer and system bars between shown and hidden, with a fade.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0);
            animation.setDuration(300L);
            rlHeader.startAnimation(animation);
            rlHeader.setVisibility(View.GONE);
            // Hides or shows the system bars along with the header, using the flag values from
            // ExtraKey.
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1.0f);
            animation.setDuration(300L);
            rlHeader.startAnimation(animation);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }
        // The footer is toggled on its own current visibility, apart from the header.
        if (rgFooter.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0);
            animation.setDuration(300L);
            rgFooter.startAnimation(animation);
            rgFooter.setVisibility(View.GONE);
        } else {
            rgFooter.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1.0f);
            animation.setDuration(300L);
            rgFooter.startAnimation(animation);
        }
    }

    // hide view pager
    private void hideViewPager() {
        // The visibility switch takes effect at once; the animation then plays on the pager frame.
        flPagerView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        rlAlbumTitleBar.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        // Pivots on the frame's centre, shrinking it to 90% while it fades out over 200 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(200L);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200L);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
        // Refreshes the grid so that favourite changes and deletions made in the pager appear
        // there.
        adapter.notifyDataSetChanged();
    }

    // show view pager
    public void showViewPager(int currentItem) {
        flPagerView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        rlAlbumTitleBar.setVisibility(View.GONE);
        // Reattaches the shared adapter each time the pager opens, then jumps to the tapped item.
        albumViewpager.setAdapter(viewPagerAdapter);
        albumViewpager.setCurrentItem(currentItem);
        // The zero-based item is shown one-based, so item 0 of 4 images reads "1/4".
        tvCountView.setText((currentItem + 1) + "/" + addrFileList.size());
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(300L);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300L);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);
    }


    /**
     * The index must lie inside addrFileList; it is also stored as selectIndex for the detail and
     * delete paths.
     */
    public void getImgUriStr(int index) {
        selectIndex = index;
        selectImgUri = addrFileList.get(index).getOriginalUri();
        imgId = addrFileList.get(index).getMediaID();
        Log.e("selectImgUri:",selectImgUri+",imgId:"+imgId);
        // The favourite state comes from the helper for each page, so the icon matches what is
        // stored.
        if (helper.isFavourites(imgId)) {
            favFlag = true;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
        } else {
            favFlag = false;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
        }

        // A new listener replaces the old one on each call; it reads imgId, selectImgUri and
        // favFlag when clicked, so it acts on whichever page is current at that moment.
        llFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favFlag) {
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
                    helper.deleteFavouritesImg(imgId);
                    MyStringUtils.showToast(activity, "取消收藏");
                } else {
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
                    helper.insertFavouriteImg(selectImgUri,imgId);
                    MyStringUtils.showToast(activity, "收藏成功");
                }
                // Flipped only after the stored state and the icon are updated, so the next click
                // does the opposite.
                favFlag = !favFlag;
                // The grid adapter is refreshed so that it can reflect the new favourite state.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回缩略图
                hideViewPager();
                break;
            case R.id.rbtn_share://分享
                // Shares the URI of the most recently selected page.
                CommonUtils.shareImage(selectImgUri,this);
                break;
            case R.id.rbtn_detail://详细
                if (!isFinishing()) {
                    showDetailDialog();
                }
                break;
            case R.id.rbtn_delete://删除
                if (!isFinishing()) {
                    showDeleteDialog();
                }
                break;
            case R.id.iv_back_album://返回主页
                finish();
                break;
        }
    }

    private AlertDialog.Builder builder;
    private void showDetailDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_img_detail, null);

        TextView tvLabel = (TextView) dialogView.findViewById(R.id.tv_label);
        TextView tvPhotoAddr = (TextView) dialogView.findViewById(R.id.tv_photo_addr);
        TextView tvPhotoTime = (TextView) dialogView.findViewById(R.id.tv_photo_time);
        Button btnCelebrity = (Button) dialogView.findViewById(R.id.btn_celebrity);
        Button btnFaceSearch = (Button) dialogView.findViewById(R.id.btn_face_search);
        LinearLayout llBtnItem = (LinearLayout)dialogView.findViewById(R.id.ll_btn_item);
        // The dialog layout's button row is hidden in this view.
        llBtnItem.setVisibility(View.GONE);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();

        // The selection is re-read from selectIndex, so the dialog describes the page last chosen.
        selectImgUri = addrFileList.get(selectIndex).getOriginalUri();
        imgId = addrFileList.get(selectIndex).getMediaID();
        Log.e(TAG,"selectImgUri="+selectImgUri+",imgId="+imgId);
        LocalFile allData = helper.getLabelDateGps(imgId);
        String label2023 = allData.getLabel2023();
        List<String> label59 = helper.getLabel59(imgId);
        List<String> allLabels = new ArrayList<>();
        // Labels equal to label2023 are skipped here and label2023 is appended once at the end;
        // label59 [cat, dog] with label2023 dog gives [cat, dog].
        for (String label:label59){
            if (!label.equals(label2023)){
                allLabels.add(label);
            }
        }
        allLabels.add(label2023);
        // List.toString gives "[cat, dog]"; stripping the brackets leaves "cat, dog".
        tvLabel.setText("标签："+allLabels.toString().replace("[","").replace("]",""));
        // A latitude of exactly 0.0 is treated as having no location.
        if (allData.getLatitude()!=0.0){
            tvPhotoAddr.setText("位置："+allData.getAddress());
        }else{
            tvPhotoAddr.setText("位置：无");
        }
        String dateStr = allData.getDateStr();
        if (TextUtils.isEmpty(dateStr)){
            tvPhotoTime.setText("时间：无");
        }else{
            // Keeps the first ten characters and turns colons into slashes, so dateStr must be at
            // least ten characters long.
            dateStr = dateStr.substring(0, 10).replace(":", "/");
            tvPhotoTime.setText("时间："+dateStr);
        }
        String faceId = allData.getFaceId();

    }

    private View dialogView;
    private AlertDialog dialog;
    private Button btnCancel, btnConfirm;
    private void showDeleteDialog() {
        // A fresh builder and view are made on each call; the dialog field is shared with the
        // detail dialog.
        builder = new AlertDialog.Builder(activity);
        dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm, null);
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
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
                // The deletion runs before the dismissal, so the list and adapters are already
                // updated when the dialog closes.
                deleteImage();
                dialog.dismiss();
            }
        });

    }


    private void deleteImage() {
        selectImgUri = addrFileList.get(selectIndex).getOriginalUri();
        imgId = addrFileList.get(selectIndex).getMediaID();
        // The content URI is resolved to a file path, because the MediaStore lookup below matches
        // on the DATA column.
        String imgRealPath = ImageUtils.getRealPathFromUri(activity, Uri.parse(selectImgUri));
        Log.e(TAG, "deleteImage,imgRealPath:" + imgRealPath + ",imgPath" + selectImgUri);
        boolean result = false;
        ContentResolver resolver = activity.getContentResolver();
        // Queries for the _ID of the media row whose DATA equals that path.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{imgRealPath}, null);
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = ContentUris.withAppendedId(contentUri, id);
            // Deleting by the ID-based content URI counts as success only when exactly one row is
            // removed.
            int count = activity.getContentResolver().delete(uri, null, null);
            // Tells observers of that URI that its content has changed.
            activity.getContentResolver().notifyChange(uri, null);
            if (count == 1) {
                result = true;
            } else {
                result = false;
            }
        } else {
            // With no matching media row, the file is deleted straight from disk instead.
            File file = new File(imgRealPath);
            result = file.delete();
        }
        cursor.close();
        // The favourite entry is removed whether or not the image deletion succeeded.
        if (favFlag || helper.isFavourites(imgId)) {
            helper.deleteFavouritesImg(imgId);
        }
        if (result) {
            // addrFileList is trimmed through MyStringUtils.removeFromList using imgId, and the
            // helper's photo record is deleted by URI.
            MyStringUtils.removeFromList(addrFileList,imgId);
            helper.deletePhoto(selectImgUri);
            MyStringUtils.showToast(activity, "删除成功");
            // Both adapters share addrFileList, so both must be notified of the removal.
            adapter.notifyDataSetChanged();
            viewPagerAdapter.notifyDataSetChanged();
            // The page now shown becomes the selection, and the counter shows it 1-based.
            if (!addrFileList.isEmpty()){
                getImgUriStr(albumViewpager.getCurrentItem());
            }
            // With more than one image left, the counter uses the new selectIndex; selectIndex 2
            // with 4 left gives "3/4". A single image left gives "1/1".
            if (addrFileList.size()>1){
                tvCountView.setText(selectIndex + 1 + "/" + addrFileList.size());
            }else if(addrFileList.size()==1){
                tvCountView.setText("1" + "/" + addrFileList.size());
            }
            // A selection at index 0 always reads "1/n", overriding the line above.
            if (selectIndex==0){
                tvCountView.setText("1" + "/" + addrFileList.size());
            }
            // Once the list is empty, the counter is cleared and the view returns to the grid.
            if (addrFileList.isEmpty()){
                tvCountView.setText("");
                hideViewPager();
                MyStringUtils.showToast(activity,"没有图片");
            }
        }

    }

}
