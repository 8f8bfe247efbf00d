/*
 * Lets the user search their photos by category label and browse the hits in a grid and in a
 * full-screen pager with share, favourite, detail and delete actions. The search view calls
 * onRefreshAutoComplete, which refills a suggestion list from the fixed label array, and onSearch,
 * which loads matching photos from the local image database into currentLabelList. That one list
 * backs both the grid adapter and the pager adapter, so a removal from it reaches both once each
 * is notified. Tapping a grid cell opens the pager, and getImgUriStr runs on each tap and page
 * change. It records the selected photo in fields that the favourite, detail and delete actions
 * later read.
 */
package com.alsania.imageclassify.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.adapter.LabelSearchLabelAdapter;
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
import com.alsania.imageclassify.widgets.MultiSearchView2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own listener for search events, button clicks, pager single taps and page changes,
 * so every handler below shares the same selection fields.
 */
public class LabelSearchActivity extends BaseActivity implements MultiSearchView2.SearchViewListener, View.OnClickListener, MatrixImageView.OnSingleTapListener, ViewPager.OnPageChangeListener {
    private String TAG = "LabelSearchActivity";
    private LabelSearchActivity activity = this;
    private GridView gridView;
    private AlbumViewPager albumViewpager;
    private View flPagerView;
    private View rlHeader;
    private TextView tvCountView;
    private ImageView ivBack;
    private RadioGroup rgFooter;
    private RadioButton rbtnShare;
    private LinearLayout llFavourites;
    private ImageView ivFavourites;
    private TextView tvFavourites;
    private RadioButton rbtnDetail;
    private RadioButton rbtnDelete;
    private MultiSearchView2 searchView;
    private MyLabelAdapter myLabelAdapter;
    private MyAdapter myAdapter;
    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;
    private PredictApplication mContext;
    /**
     * Holds the latest non-empty search result. The grid adapter and the pager adapter hold this
     * same list object, so removing from it and notifying both keeps grid, pager and counter in
     * step.
     */
    private List<LocalFile> currentLabelList = null;//查询到的图片路径
    private ArrayAdapter<String> autoCompleteAdapter;
    private LabelSearchLabelAdapter hintAdapter;
    /**
     * After the first call this list is refilled in place and never replaced, because the
     * suggestion adapter keeps a reference to this exact list.
     */
    private List<String> autoCompleteData;
    /**
     * default hintSize
     */
    private static int DEFAULT_HINT_SIZE = 4;
    /**
     * hint size
     */
    private static int hintSize = DEFAULT_HINT_SIZE;
    private List<String> hintData;
    /**
     * selectImgUri, selectIndex, favFlag and imgId describe the photo shown in the pager.
     * getImgUriStr writes them, and the share, favourite, detail and delete actions read them.
     */
    private String selectImgUri;
    private View decorView;
    private int selectIndex;
    private boolean favFlag;
    private String label;
    private int imgId;
    private LocalImageHelper helper;
    private List<LocalFile> favouritesImgsList;

    /**
     * A mutable copy of the label array, scanned in order when building suggestions.
     */
    private List<String> categoryLabel59List = new ArrayList<>(Arrays.asList(ExtraKey.searchLabel59Strs));
    /**
     * Receives the media ID of every hit from each non-empty search.
     */
    private List<Integer> imgIdList = new ArrayList<>();

    private AlertDialog.Builder builder;
    private View dialogView;
    private AlertDialog dialog;
    private Button btnCancel;
    private Button btnConfirm;
    private List<LocalFile> searchLabelResultList;

    /**
     * Static, so the new limit applies to every instance from the next suggestion refill. A value
     * of 0 or below yields no suggestions, because the loop condition count < hintSize fails at
     * once.
     */
    public static void setHintSize(int hintSize) {
        LabelSearchActivity.hintSize = hintSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status flag lets the layout draw beneath the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_label_search);
        // initData must run first. It builds hintAdapter and autoCompleteAdapter, which initViews
        // then hands to the search view; in the reverse order the search view would receive null
        // adapters.
        initData();
        initViews();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid_view);
        albumViewpager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        flPagerView = findViewById(R.id.fl_pagerview);
        rlHeader = findViewById(R.id.rl_header);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        rgFooter = (RadioGroup) findViewById(R.id.rg_footer);
        rbtnShare = (RadioButton) findViewById(R.id.rbtn_share);
        llFavourites = (LinearLayout) findViewById(R.id.ll_favourites);
        ivFavourites = (ImageView) findViewById(R.id.iv_favourites);
        tvFavourites = (TextView) findViewById(R.id.tv_favourites);
        rbtnDetail = (RadioButton) findViewById(R.id.rbtn_detail);
        rbtnDelete = (RadioButton) findViewById(R.id.rbtn_delete);
        searchView = (MultiSearchView2) findViewById(R.id.main_search_layout);

        searchView.setSearchViewListener(this);
        searchView.setTipsHintAdapter(hintAdapter);
        searchView.setAutoCompleteAdapter(autoCompleteAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening the pager is handled by the click listener that MyLabelAdapter puts on
                // each cell's image, not by this item listener.
                Toast.makeText(LabelSearchActivity.this, position + "", Toast.LENGTH_SHORT).show();
            }
        });
        // Page changes keep the counter and the selection fields current through onPageSelected.
        albumViewpager.addOnPageChangeListener(this);
        albumViewpager.setOnSingleTapListener(this);
        ivBack.setOnClickListener(this);
        rbtnShare.setOnClickListener(this);
        rbtnDetail.setOnClickListener(this);
        rbtnDelete.setOnClickListener(this);

    }

    private void initData() {
        getDbData();
        getHintData();
        // Passing null only creates the empty suggestion list and its adapter. The filtering
        // branch runs only on later calls, where text must be non-null because it is trimmed.
        getAutoCompleteData(null);
        getResultData(null);

    }

    /**
     * 获取数据库帮助类实例
     */
    private void getDbData() {
        helper = LocalImageHelper.getInstance();
    }

    /**
     * get at beginning
     */
    private void getHintData() {
        hintAdapter = new LabelSearchLabelAdapter(this, R.layout.item_seach_label, ExtraKey.searchLabel59Strs);
        Log.e(TAG, "getHintData==");
    }

    /**
     * 动态更新检索提示
     */
    private void getAutoCompleteData(String text) {
        Log.e(TAG, "getAutoCompleteData,text:" + text);
        if (autoCompleteData == null) {
            // 初始化
            autoCompleteData = new ArrayList<>(hintSize);
        } else {
            // 根据text获取auto data
            autoCompleteData.clear();
            // Keeps at most hintSize labels that contain the trimmed text, in array order. For
            // example, with hintSize 4 and six matching labels, only the first four found are
            // added.
            for (int i = 0, count = 0; i < categoryLabel59List.size() && count < hintSize; i++) {
                if (categoryLabel59List.get(i).contains(text.trim())) {
                    autoCompleteData.add(categoryLabel59List.get(i));
                    count++;
                }
            }
        }
        // One adapter, handed to the search view once, shows the list as it changes.
        if (autoCompleteAdapter == null) {
            autoCompleteAdapter = new ArrayAdapter<>(this, R.layout.item_seach_label, autoCompleteData);
        } else {
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取搜索图片
     */
    private void getResultData(String searchStr) {
        // The helper runs the label query, and the returned list must be non-null because size()
        // is called on it.
        searchLabelResultList = helper.queryLabelFrom59(searchStr);//获取某标签的图片
        Log.i(TAG, "getResultData,text:" + searchStr + ",searchLabelResultList:" + searchLabelResultList);
        if (searchLabelResultList.size() > 0) {
            // Only a non-empty result replaces currentLabelList. After a search with no hits, the
            // pager and the selection still refer to the previous hits.
            currentLabelList = searchLabelResultList;

            for (LocalFile localFile : searchLabelResultList) {
                int mediaID = localFile.getMediaID();
                imgIdList.add(mediaID);
            }

            gridView.setVisibility(View.VISIBLE);
            // Both adapters are rebuilt over the same list object on each successful search, so
            // the next showViewPager shows these hits in grid order.
            myLabelAdapter = new MyLabelAdapter(LabelSearchActivity.this, searchLabelResultList);
            viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(currentLabelList);
            gridView.setAdapter(myLabelAdapter);
            myLabelAdapter.notifyDataSetChanged();
        } else {
            // The null check covers the call made from initData, which runs before initViews looks
            // up the grid.
            if (gridView != null) {
                gridView.setVisibility(View.GONE);
                MyStringUtils.showToast(LabelSearchActivity.this, "没有该标签的图片,请重新搜索");
            }
        }
    }


    @Override
    public void onRefreshAutoComplete(String text) {
        // Each refresh request from the search view refilters the suggestions for the text typed
        // so far.
        Log.e(TAG, "onRefreshAutoComplete,text:" + text);
        // 更新autoComplete数据
        getAutoCompleteData(text);
    }

    @Override
    public void onSearch(String text) {
        Log.e(TAG, "onSearch,text:" + text);
        // An empty query hides the grid as INVISIBLE, which keeps its layout space, and leaves
        // currentLabelList untouched.
        if (TextUtils.isEmpty(text)) {
            gridView.setVisibility(View.INVISIBLE);
        } else {
            getResultData(text);

            // When hits were found, getResultData has already attached the new adapter, so only
            // the notify branch runs.
            if (gridView.getAdapter() == null) {
                gridView.setAdapter(myLabelAdapter);
            } else {
                myLabelAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideViewPager();
                break;
            case R.id.rbtn_share:
                // Shares the URI recorded by the last getImgUriStr call.
                CommonUtils.shareImage(selectImgUri, this);
                break;
            case R.id.rbtn_detail:
                // Skipped while the activity is finishing, so no dialog is shown over a closing
                // window.
                if (!isFinishing()) {
                    showDetailDialog();
                }
                break;
            case R.id.rbtn_delete:
                if (!isFinishing()) {
                    showDeleteDialog();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onSingleTap() {
        // A single tap on the pager image toggles the header bar with a 300 ms fade. When showing,
        // visibility is set before the fade-in starts.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            alphaAnimation.setDuration(300);
            rlHeader.startAnimation(alphaAnimation);
            rlHeader.setVisibility(View.GONE);
        } else {
            rlHeader.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(300);
            rlHeader.startAnimation(alphaAnimation);
        }

    }

    /***
     * 显示ViewPage
     */
    public void showViewPager(int position) {

        // Swaps the grid and the search view for the pager. The adapter is set each time the pager
        // opens, so it shows the list from the latest successful search.
        flPagerView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        albumViewpager.setAdapter(viewPagerAdapter);
        albumViewpager.setCurrentItem(position);
        // The counter is one-based. For example, opening position 2 of 10 hits shows 3/10.
        tvCountView.setText((position + 1) + "/" + currentLabelList.size());

        AnimationSet animationSet = new AnimationSet(true);
        // Scales from 90% to full size about the pager's centre while fading in from 0.1 alpha,
        // both over 300 ms. AnimationSet(true) makes the two animations share one interpolator.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, (flPagerView.getWidth()) / 2,
                flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);
        flPagerView.startAnimation(animationSet);
    }

    private void hideViewPager() {

        flPagerView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.VISIBLE);

        //设置隐藏动画
        AnimationSet animationSet = new AnimationSet(true);
        // This is the reverse of the opening effect, done in 200 ms: shrink to 90% and fade out.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, flPagerView.getWidth() / 2,
                flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);
        flPagerView.startAnimation(animationSet);
        // Refreshes the grid so that deletions and favourite changes made in the pager appear
        // there.
        myLabelAdapter.notifyDataSetChanged();
    }


    /**
     * 记录选中图片，并设置收藏按钮
     */
    public void getImgUriStr(int position) {
        selectIndex = position;
        Log.e("selectIndex", selectIndex + "");
        // Position must be a valid index into currentLabelList, which the grid and the pager both
        // index in the same order.
        selectImgUri = currentLabelList.get(position).getOriginalUri();//图片路径
        imgId = currentLabelList.get(position).getMediaID();
        Log.e("selectImgUri:", selectImgUri + ",imgId:" + imgId);
        // The favourite state is read from the database on each selection, so the button reflects
        // what is stored rather than an earlier toggle.
        if (helper.isFavourites(imgId)) {
            //该图片已收藏，显示`已收藏`并点击后取消收藏
            favFlag = true;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));

        } else {
            //该图片未收藏
            favFlag = false;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));

        }
        /**
         * 点击后，如若已收藏则取消收藏，如若未收藏则加入收藏
         */
        llFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (favFlag) {//改为未收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
                    //取消收藏

                    helper.deleteFavouritesImg(imgId);

                    MyStringUtils.showToast(activity, "取消收藏");
                } else {//改为已收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
                    helper.insertFavouriteImg(selectImgUri, imgId);
                    MyStringUtils.showToast(activity, "收藏成功");
                }
                // Flipping the flag after the database call keeps favFlag matching the stored
                // state for the next tap. For example, two taps on an unfavourited photo insert it
                // and then delete it.
                favFlag = !favFlag;

                myLabelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * detail image info
     */

    private void showDetailDialog() {
        // Each request builds a new dialog, overwriting the builder, view and dialog fields.
        builder = new AlertDialog.Builder(this);
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_img_detail, null);
        TextView tvLabel = (TextView) dialogView.findViewById(R.id.tv_label);
        TextView tvPhotoAddr = (TextView) dialogView.findViewById(R.id.tv_photo_addr);
        TextView tvPhotoTime = (TextView) dialogView.findViewById(R.id.tv_photo_time);
        final Button btnCelebrity = (Button) dialogView.findViewById(R.id.btn_celebrity);
        final Button btnFaceSearch = (Button) dialogView.findViewById(R.id.btn_face_search);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();

        // Re-reads the URI and ID from selectIndex so the dialog describes the currently selected
        // page.
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();//图片路径
        imgId = currentLabelList.get(selectIndex).getMediaID();

        // getLabelDateGps must return non-null here, because its fields are read directly.
        LocalFile labelDateGpsFile = helper.getLabelDateGps(imgId);
        String label2023 = labelDateGpsFile.getLabel2023();
        List<String> label59File = helper.getLabel59(imgId);
        List<String> labels = new ArrayList<String>();
        // Drops any entry equal to label2023 and then appends label2023 once, so it is listed last
        // without a duplicate. For example, ["a","b"] with label2023 "b" gives ["a","b"].
        for (String label : label59File) {
            if (!label.equals(label2023)) {
                labels.add(label);
            }
        }
        labels.add(label2023);
        // List.toString with the brackets stripped joins the labels with ", ", so ["a","b"] is
        // shown as "a, b".
        tvLabel.setText("标签：" + labels.toString().replace("[", "").replace("]", ""));

        // A latitude of exactly 0.0 counts as no recorded location.
        if (labelDateGpsFile.getLatitude() != 0.0) {
            tvPhotoAddr.setText("位置："+labelDateGpsFile.getAddress());

        } else {
            tvPhotoAddr.setText("位置：无");
        }

        String dateStr = labelDateGpsFile.getDateStr();
        if (TextUtils.isEmpty(dateStr)) {
            tvPhotoTime.setText("时间：无");
        } else {
            // Keeps the first ten characters and turns each colon into a slash. The date string
            // must be at least ten characters long, or substring throws
            // StringIndexOutOfBoundsException.
            dateStr = dateStr.substring(0, 10);
            dateStr = dateStr.replace(":", "/");
            tvPhotoTime.setText("时间："+dateStr);
        }

        // Fetched once when the dialog opens and captured by both buttons. Null means no face
        // feature is stored for this photo, and both buttons then only show a toast.
        final LocalFile faceFeatureFile = helper.getFaceFeature(imgId);

        btnCelebrity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (faceFeatureFile == null) {
                    MyStringUtils.showToast(activity, "图片中没有检测到人脸，请重新选择图片");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);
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
                    // Pairs the media ID with the fixed suffix 1. For example, media ID 42 gives
                    // "42_1".
                    String faceCountId = imgId + "_" + 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str", selectImgUri);
                    bundle.putString("face_count_id", faceCountId);
                    bundle.putInt("my_face_searth_select_img_from", 1);
                    ActivityHelper.jumpWithBundleNoFinish(activity, MyFaceSearchResultByFeatureActivity.class, bundle);
                }

            }
        });

    }

    private void showDeleteDialog() {
        // The local buttons shadow the btnCancel and btnConfirm fields. Both listeners dismiss the
        // dialog through the dialog field.
        builder = new AlertDialog.Builder(this);
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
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
                // Deletion runs before dismissal, and deleteImage may already have closed the
                // pager if the list became empty.
                deleteImage();
                dialog.dismiss();
            }
        });
    }

    private void deleteImage() {
        // Re-reads the URI and ID from selectIndex, so the deletion targets the page currently
        // selected.
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();//图片路径
        imgId = currentLabelList.get(selectIndex).getMediaID();

        // Maps the stored URI to a file path. That path is both the MediaStore lookup key and the
        // file removed by the fallback branch.
        String imgRealPath = ImageUtils.getRealPathFromUri(this, Uri.parse(selectImgUri));
        Log.e(TAG, "deleteImage,imgRealPath:" + imgRealPath + ",selectImgUri:" + selectImgUri);
        ContentResolver resolver = activity.getContentResolver();
        // Looks up the MediaStore image row whose DATA column equals that path, asking only for
        // its _ID.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{imgRealPath}, null);
        boolean result;
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Uri uri = ContentUris.withAppendedId(contentUri, id);
            // Deletes through the content URI built from that row ID. Success means the provider
            // reports exactly one row removed.
            int count = activity.getContentResolver().delete(uri, null, null);
            // Notifies observers of that URI that its content has changed.
            activity.getContentResolver().notifyChange(uri, null);
            result = count == 1;
        } else {
            // When no indexed row matches, the file is deleted directly, and the result is
            // whatever File.delete returns.
            File file = new File(imgRealPath);
            result = file.delete();
        }
        // The cursor is closed on both paths, whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        /**
         * 删除图片，收藏库对应删除。
         */
        if (result && (favFlag || helper.isFavourites(imgId))) {
            helper.deleteFavouritesImg(imgId);
        }

        if (result) {
            // Removes the entry with this media ID from the shared list that both adapters
            // display, which is why both are notified next.
            MyStringUtils.removeFromList(currentLabelList, imgId);
            MyStringUtils.showToast(activity, "删除成功");
            myLabelAdapter.notifyDataSetChanged();
            viewPagerAdapter.notifyDataSetChanged();

            // Shows the one-based index over the new size. For example, with five hits and
            // selectIndex 2, a deletion leaves four and shows 3/4; at index 0 it shows 1/4, and
            // with one photo left it shows 1/1.
            if (currentLabelList.size() > 1) {
                tvCountView.setText((selectIndex + 1) + "/" + currentLabelList.size());
            } else if (currentLabelList.size() == 1) {
                tvCountView.setText("1/" + currentLabelList.size());
            }
            if (selectIndex == 0) {
                tvCountView.setText("1/" + currentLabelList.size());
            }

            if (currentLabelList.size() == 0) {
                tvCountView.setText("");
                hideViewPager();
                MyStringUtils.showToast(activity, "没有图片");
            } else {
                // The pager keeps its page, which now shows the next photo: select that one.
                getImgUriStr(albumViewpager.getCurrentItem());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {

        // The guard skips events that arrive before an adapter is attached. The counter uses the
        // adapter's current count, so page 0 of 7 shows 1/7.
        if (albumViewpager.getAdapter() != null) {
            String currentPager = (position + 1) + "/" + albumViewpager.getAdapter().getCount();
            tvCountView.setText(currentPager);
            getImgUriStr(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Grid adapter over the search hits, holding the same list object as currentLabelList. It
     * reaches the activity through a weak reference when a cell is tapped.
     */
    private class MyLabelAdapter extends BaseAdapter {
        private Context context;
        private List<LocalFile> searchLabelResultList;
        private LocalFile localFile;
        private WeakReference<LabelSearchActivity> weakReference;
        private LabelSearchActivity activity;

        public MyLabelAdapter(Context context, List<LocalFile> searchLabelResultList) {
            this.context = context;
            this.searchLabelResultList = searchLabelResultList;
            // The context must be a LabelSearchActivity, or this cast throws ClassCastException.
            this.weakReference = new WeakReference<>((LabelSearchActivity) context);
        }

        @Override
        public int getCount() {
            return searchLabelResultList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycled cells reuse their stored ViewHolder, so the layout is inflated only for new
            // cells.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            localFile = searchLabelResultList.get(position);
            // Loads the original image with a half-size thumbnail first, a placeholder while
            // loading and an error image on failure. DiskCacheStrategy.SOURCE keeps the original
            // data in Glide's disk cache.
            Glide.with(context).load(localFile.getOriginalUri()).placeholder(R.drawable.detailpic_no).diskCacheStrategy(
                    DiskCacheStrategy.SOURCE).
                    error(R.drawable.error).thumbnail(0.5f).into(viewHolder.imageView);
            // The activity is read again from the weak reference on every bind.
            activity = weakReference.get();
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the pager at this cell's index and records that photo as selected.
                    // This relies on the grid and the pager sharing one list in the same order.
                    activity.showViewPager(position);
                    activity.getImgUriStr(position);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }


}
