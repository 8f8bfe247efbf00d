/*
 * Label search over the local photo library: the user types a label, gets matching suggestions
 * from a fixed label list, and sees the photos stored under that label in a grid, then a
 * full-screen pager with share, favourite, detail and delete actions. MultiSearchView3 drives the
 * flow through onRefreshAutoComplete, which refilters the suggestion list in place, and onSearch,
 * which queries the database helper and builds the grid and pager adapters over one shared result
 * list. Each page selection calls getImgUriStr, which records the selected index, URI, media ID
 * and favourite state in fields that the share, detail, favourite and delete actions then read.
 * initData must run before initViews because initViews hands the already built adapters to the
 * search view.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.adapter.MyAdapter;
import com.alsania.imageclassify.adapter.MyLabelAdapter;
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
import com.alsania.imageclassify.widgets.MultiSearchView3;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 使用自定义的View，多标签搜索界面3
 */
public class MultiLabelSearchActivity3 extends BaseActivity implements MultiSearchView3.SearchViewListener ,
        View.OnClickListener,
        MatrixImageView.OnSingleTapListener,ViewPager.OnPageChangeListener {

    private String TAG = "MultiLabelSearchActivy3";

    /**
     * Lets the anonymous listeners below reach the activity, where a bare this would mean the
     * listener itself.
     */
    private MultiLabelSearchActivity3 activity = this;

    private View rlHeader;
    private View flPagerView;


    /** false为取消收藏，true为收藏*/
    private boolean favFlag;

    /**
     * Created once in onCreate and reused by both dialogs; each create() builds a new dialog from
     * whatever view and settings were last put on it.
     */
    private AlertDialog.Builder builder;

    /**
     * Holds only the most recently created dialog; the cancel and confirm listeners dismiss
     * whatever this field refers to at click time.
     */
    private AlertDialog dialog;

    /**
     * Shows the pager position as position plus one over the list size, e.g. "3/10" for index 2 of
     * ten photos.
     */
    private TextView tvCountView;

    //选择图片的uri
    private String selectImgUri;

    //选择的图片id
    private int imgId;

    private LocalImageHelper helper;

    /**
     * Pager index last passed to getImgUriStr; the detail and delete paths read currentLabelList
     * at this index.
     */
    private int selectIndex;

    private TextView tvFavourites;
    private View dialogView;

    //弹框的取消、确认按钮
    private Button btnCancel;
    private Button btnConfirm;


    /**
     * 提示的数目，这里设置为4
     */
    private static int DEFAULT_HINT_SIZE = 4;
    /**
     * Static, so one value caps suggestion matches for every instance of this activity;
     * setHintSize changes it for later filtering.
     */
    private static int hintSize = DEFAULT_HINT_SIZE;

    //搜索控件
    private MultiSearchView3 multiSearchView;

    /**
     * 提示的数据
     */
    private List<String> hintData;

    /**
     * 自动补全列表的数据
     */
    private List<String> autoCompleteData;


    /**
     * 提示框的适配器
     */
    private ArrayAdapter<String> hintAdapter;
    /**
     * 自动补全的适配器
     */
    private ArrayAdapter<String> autoCompleteAdapter;

    //返回按钮
    private ImageView ivBack;

    private AlbumViewPager albumViewpager;

    //底部按钮RadioGroup
    private RadioGroup rgFooter;
    //分享按钮
    private RadioButton rbtnShare;
    //收藏按钮组
    private LinearLayout llFavourites;
    //收藏按钮
    private ImageView ivFavourites;
    //详情按钮
    private RadioButton rbtnDetail;

    //删除按钮
    private RadioButton rbtnDelete;

    private PredictApplication mContext;

    private MyAdapter myAdapter;

    private MyLabelAdapter myLabelAdapter;

    private GridView gridView;

    //查找的label
    private String label;

    //查找标签的结果集
    private List<LocalFile> searchLabelResultList;

    // ViewPager的适配器
    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;

    // 当前显示的图片列表
    private List<LocalFile> currentLabelList = null;

    /**
     * Mutable copy of the label array, scanned in order by getAutoCompleteData.
     */
    private List<String> categoryLabel59List = new ArrayList<>(Arrays.asList(ExtraKey.categoryLabel59Strs));

    private List<LocalFile> favouritesImgsList;
    /**
     * getResultData appends every result's media ID here, and the list is not cleared between
     * searches.
     */
    private List<Integer> imgIdList = new ArrayList<>();

    /**
     * Window decor view whose system UI flags onSingleTap switches along with the header.
     */
    private View decorView;

    public static void setHintSize(int hintSize) {
        MultiLabelSearchActivity3.hintSize = hintSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_label_search_3);
        builder = new AlertDialog.Builder(this);
        // Must come before initViews, which passes hintAdapter and autoCompleteAdapter to the
        // search view; reversed, both would still be null.
        initData();
        initViews();
        decorView = getWindow().getDecorView();
    }


    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid_view);
        albumViewpager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        flPagerView = findViewById(R.id.fl_pagerview);

        rlHeader = findViewById(R.id.rl_header);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        ivBack = (ImageView)findViewById(R.id.iv_back);

        rgFooter = (RadioGroup) findViewById(R.id.rg_footer);
        rbtnShare = (RadioButton) findViewById(R.id.rbtn_share);
        llFavourites = (LinearLayout) findViewById(R.id.ll_favourites) ;
        ivFavourites = (ImageView) findViewById(R.id.iv_favourites);
        tvFavourites = (TextView) findViewById(R.id.tv_favourites);
        rbtnDetail = (RadioButton) findViewById(R.id.rbtn_detail);
        rbtnDelete = (RadioButton) findViewById(R.id.rbtn_delete);

        //搜索控件
        multiSearchView = (MultiSearchView3) findViewById(R.id.main_search_layout);
        // Registering here makes the search view call onRefreshAutoComplete while typing and
        // onSearch on submit.
        multiSearchView.setSearchViewListener(this);

        //设置hint框的适配器
        multiSearchView.setTipsHintAdapter(hintAdapter);
        //设置自动补全的类型
        multiSearchView.setAutoCompleteAdapter(autoCompleteAdapter);

        //gridview的点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A grid tap only shows its position as a toast.
                Toast.makeText(activity, position +"", Toast.LENGTH_SHORT).show();
            }
        });
        //pager页面的滑动事件监听
        albumViewpager.addOnPageChangeListener(this);
        // 对viewpager设置图片单击事件
        albumViewpager.setOnSingleTapListener(this);

        ivBack.setOnClickListener(this);
        rbtnShare.setOnClickListener(this);
        rbtnDetail.setOnClickListener(this);
        rbtnDelete.setOnClickListener(this);

    }


    private void initData() {
        getDbData();
        getHintData();
        // Passing null is only workable on this first call: autoCompleteData is still null, so the
        // branch that trims the text is skipped and only the empty list and adapter are created.
        getAutoCompleteData(null);
    }

    /**
     * 获取数据库帮助类
     */
    private void getDbData() {
        helper = LocalImageHelper.getInstance();
    }

    /**
     * 获取热搜版数据
     */
    private void getHintData() {
        // hintData only gets an empty list here; the hint adapter below is built from the whole
        // label array, so it shows every label rather than hintSize of them.
        hintData = new ArrayList<>(hintSize);
        hintAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ExtraKey.categoryLabel59Strs);
        Log.e(TAG,"getHintData==");
    }

    /**
     * 根据输入的值，来判断
     *
     * @param text
     */
    private void getAutoCompleteData(String text) {
        Log.e(TAG,"getAutoCompleteData,text:" + text);
        if (autoCompleteData == null) {
            //初始化
            autoCompleteData = new ArrayList<String>(hintSize);
        } else {
            // Cleared and refilled in place because the adapter wraps this very list object; a new
            // list would leave the adapter showing stale data.
            autoCompleteData.clear();
            int count = 0;
            //循环遍历全部的label和输入的text匹配，最多显示hintSize个
            for (int i = 0; i < categoryLabel59List.size() && count < hintSize; i++) {
                // Case-sensitive substring match on the trimmed input; text of only spaces trims
                // to "", which every label contains, so the first hintSize labels are shown.
                if (categoryLabel59List.get(i).contains(text.trim())) {
                    autoCompleteData.add(categoryLabel59List.get(i));
                    count++;
                }

            }
        }
        // One adapter, handed to the search view once, shows the list as it changes.
        if (autoCompleteAdapter == null) {
            autoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, autoCompleteData);
        } else {
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 根据label查找图片
     *
     * @param queryText
     */
    private void getResultData(String queryText) {

        // The returned list becomes both the grid's and the pager's data when it is not empty.
        searchLabelResultList = helper.queryLabelFrom59(queryText);
        for (LocalFile localFile : searchLabelResultList) {
            int mediaId = localFile.getMediaID();
            imgIdList.add(mediaId);
        }
        Log.e(TAG,"getResultData,text:" + queryText + ",searchLabelResultList:" + searchLabelResultList);

        // With no results only a toast appears; the previous result list, adapters and grid
        // contents stay as they were.
        if(searchLabelResultList.size() > 0){
            // The grid adapter, the pager adapter and the delete path all use this same list
            // object, so removing an item from currentLabelList changes what both adapters show.
            currentLabelList = searchLabelResultList;
            gridView.setVisibility(View.VISIBLE);
            myLabelAdapter = new MyLabelAdapter(this,searchLabelResultList);
            // Built here but attached to the pager only in showViewPager.
            viewPagerAdapter = albumViewpager.new LocalViewPagerAdapter(currentLabelList);
            gridView.setAdapter(myLabelAdapter);
            myLabelAdapter.notifyDataSetChanged();

        }else {
            MyStringUtils.showToast(this,"没有该标签的图片,请重新搜索");
        }


    }


    /**
     * 控件的点击事件
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                hideViewPager();
                break;

            case R.id.rbtn_share:

                // Shares whatever image getImgUriStr last recorded.
                CommonUtils.shareImage(selectImgUri,this);
                break;

            case R.id.rbtn_detail:
                // Skips showing a dialog while the activity is finishing, when its window may
                // already be going away.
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



    /**
     * 设置单击事件
     */
    @Override
    public void onSingleTap() {
        // Header and status bar hide together and reappear together, each header change with a 300
        // ms fade.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(300);
            rlHeader.startAnimation(alphaAnimation);
            rlHeader.setVisibility(View.GONE);

            //设置手机状态栏变暗
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {

            rlHeader.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(300);
            rlHeader.startAnimation(animation);
            //设置手机的状态栏恢复正常
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }
    }

    /**
     * 点击图片显示大图
     * @param index
     */
    public void showViewPager(int index) {
        // Swaps the grid and search box for the pager, jumps to the tapped index and sets the
        // counter, e.g. index 0 of 5 shows "1/5".
        flPagerView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        multiSearchView.setVisibility(View.GONE);
        albumViewpager.setAdapter(viewPagerAdapter);
        albumViewpager.setCurrentItem(index);
        tvCountView.setText((index + 1) + "/" + (currentLabelList.size()));

        //进入ViewPager时添加动画
        AnimationSet set = new AnimationSet(true);
        // Scales from 90% to full size around the container's centre while fading in from 0.1
        // alpha, both over 300 ms; the pivot uses integer halves of the current size.
        ScaleAnimation scaleAnimation = new ScaleAnimation((float) 0.9, (float) 1.0, (float) 0.9, (float) 1.0, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(300);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation((float) 0.1, (float) 1.0);
        alphaAnimation.setDuration(300);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);


    }

    /**
     * Reverses showViewPager with a shorter 200 ms shrink and fade, returning to the grid and
     * search box.
     */
    private void hideViewPager(){
        flPagerView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        multiSearchView.setVisibility(View.VISIBLE);



        //隐藏ViewPager时添加动画
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation((float) 1.0, (float) 0.9, (float) 1.0, (float) 0.9, flPagerView.getWidth() / 2, flPagerView.getHeight() / 2);
        scaleAnimation.setDuration(200);
        set.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation((float) 1.0, (float) 0.0);
        alphaAnimation.setDuration(200);
        set.addAnimation(alphaAnimation);
        flPagerView.startAnimation(set);


        // Refreshes the grid so deletions made in the pager show up; needs myLabelAdapter, which
        // exists only after a search found results.
        myLabelAdapter.notifyDataSetChanged();

    }

    /**
     * 根据位置对selectImgUri进行改变做相关的操作
     * @param index
     */
    public void getImgUriStr(int index) {
        // Every later action on the current photo reads these fields rather than asking the pager
        // again.
        selectIndex = index;

        Log.e("selectIndex",""+selectIndex);
        selectImgUri = currentLabelList.get(index).getOriginalUri();

        imgId = currentLabelList.get(index).getMediaID();

        Log.e("selectImgUri:", selectImgUri + ",imgId:" + imgId);

        // Favourite state is read from the database on each selection, so the icon, label colour
        // and favFlag start out matching the stored state.
        if (helper.isFavourites(imgId)) {//如果已经收藏
            favFlag = true;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
        } else {//没有收藏
            favFlag = false;
            ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
            tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
        }
        // setOnClickListener replaces the previous listener, so only one is active; it reads imgId
        // and selectImgUri when clicked, which by then hold the currently selected photo.
        llFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favFlag) {//取消收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_unselected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.gray_normal));
                    helper.deleteFavouritesImg(imgId);
                    MyStringUtils.showToast(activity, "取消收藏");
                } else {//收藏
                    ivFavourites.setBackgroundResource(R.mipmap.tabbar_selected_favourite);
                    tvFavourites.setTextColor(getResources().getColor(R.color.orange_normal));
                    helper.insertFavouriteImg(selectImgUri, imgId);
                    MyStringUtils.showToast(activity, "收藏成功");
                }
                // Flipped after the database write so the next tap does the opposite action.
                favFlag = !favFlag;
                myLabelAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 详情
     */
    private void showDetailDialog() {

        // A fresh view is inflated on each call because the shared builder needs a new view for
        // each dialog it creates.
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_img_detail, null);
        TextView tvLabel = (TextView) dialogView.findViewById(R.id.tv_label);
        TextView tvPhotoAddr = (TextView) dialogView.findViewById(R.id.tv_photo_addr);
        TextView tvPhotoTime = (TextView) dialogView.findViewById(R.id.tv_photo_time);

        Button btnCelebrity = (Button) dialogView.findViewById(R.id.btn_celebrity);
        Button btnFaceSearch = (Button) dialogView.findViewById(R.id.btn_face_search);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();

        // Re-reads URI and ID from selectIndex so the dialog describes the current list entry.
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();
        imgId = currentLabelList.get(selectIndex).getMediaID();
        LocalFile labelDateGpsFile = helper.getLabelDateGps(imgId);
        String label2023 = labelDateGpsFile.getLabel2023();
        List<String> label59File = helper.getLabel59(imgId);
        List<String> labels = new ArrayList<>();
        // Builds the label text: labels from the 59-label table minus any equal to label2023, then
        // label2023 last. Example: ["cat", "pet"] with label2023 "cat" gives ["pet", "cat"].
        for (String label : label59File) {
            //不重复的添加
            if (!label.equals(label2023)) {
                labels.add(label);
            }
        }
        //把2023的label添加到标签集合中
        labels.add(label2023);

        // List.toString gives "[pet, cat]"; stripping the brackets leaves "pet, cat". Any bracket
        // inside a label is stripped too.
        tvLabel.setText("标签：" + labels.toString().replace("[", "").replace("]", ""));
        // A latitude of exactly 0 is taken to mean the photo has no location.
        if (labelDateGpsFile.getLatitude() != 0) {
            tvPhotoAddr.setText("位置：" + labelDateGpsFile.getAddress());
        } else {
            tvPhotoAddr.setText("位置：无");
        }

        String dateStr = labelDateGpsFile.getDateStr();

        if (TextUtils.isEmpty(dateStr)) {
            tvPhotoTime.setText("时间：无");
        } else {
            // Keeps the first ten characters and turns colons into slashes, e.g. "YYYY:MM:DD
            // hh:mm:ss" becomes "YYYY/MM/DD"; a shorter non-empty string would make substring
            // throw.
            dateStr = dateStr.substring(0, 10).replace(":", "/");

            tvPhotoTime.setText("时间：" + dateStr);
        }
        //根据所选图片id查找特征集合
        LocalFile faceFeatureFile = helper.getFaceFeature(imgId);


        btnCelebrity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(faceFeatureFile == null){
                    MyStringUtils.showToast(activity,"图片中没有检测到人脸，请重新选择图片");
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str",selectImgUri);
                    bundle.putInt("my_celebr_img_from",5);

                    ActivityHelper.jumpWithBundleNoFinish(activity, MyCelebrityDetectResultActivity.class,bundle);

                }
            }
        });
        btnFaceSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(faceFeatureFile == null){
                    MyStringUtils.showToast(activity,"图片中没有检测到人脸，请重新选择图片");
                }else {
                    // Builds the face key from the media ID and a fixed suffix, e.g. ID 42 gives
                    // "42_1".
                    String faceCountId = imgId + "_" + 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("select_img_uri_str",selectImgUri);
                    bundle.putString("face_count_id",faceCountId);
                    bundle.putInt("my_face_searth_select_img_from",1);

                    ActivityHelper.jumpWithBundleNoFinish(activity,MyFaceSearchResultByFeatureActivity.class,bundle);
                }
            }
        });
    }


    /**
     * 删除弹框
     */
    private void showDeleteDialog() {
        dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
        //点击空白区域消失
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
                // Deletes first and then dismisses, so the dialog stays up until the delete and
                // the list refresh have run.
                deleteImage();
                dialog.dismiss();
            }
        });

    }


    /**
     * 删除图片
     */
    private void deleteImage() {
        selectImgUri = currentLabelList.get(selectIndex).getOriginalUri();
        imgId = currentLabelList.get(selectIndex).getMediaID();
        // Turns the content URI into a file path, which is the key used for the MediaStore lookup
        // below.
        String imgRealPath = ImageUtils.getRealPathFromUri(this, Uri.parse(selectImgUri));
        Log.e(TAG,"deleteImage,imgRealPath:" + imgRealPath + ",selectImgUri:" + selectImgUri);

        ContentResolver resolver = activity.getContentResolver();
        // Looks up the MediaStore row whose DATA column equals that path. When a row is found the
        // image is deleted through its content URI and counts as deleted only if exactly one row
        // went; otherwise the file itself is deleted from disk.
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{imgRealPath}, null);


        boolean result;


        if (cursor != null && cursor.moveToFirst()) {

            long currentImgId = cursor.getLong(0);

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;


            uri = ContentUris.withAppendedId(uri, currentImgId);

            int deleteNum = activity.getContentResolver().delete(uri, null, null);
            // Tells observers of that URI that its content changed.
            activity.getContentResolver().notifyChange(uri, null);

            result = (deleteNum == 1);

        } else {
            File file = new File(imgRealPath);
            result = file.delete();
        }
        // Closes the cursor on both branches, including when it was empty.
        if (cursor != null) {
            cursor.close();
        }

        //判断这个删除的图片是不是收藏的图片,如果是,那么也把收藏表中的图片删除

        if (result && (favFlag || helper.isFavourites(imgId))) {

            // The favourite entry goes only with the image itself, so a failed delete keeps it.
            helper.deleteFavouritesImg(imgId);
        }

        if (result) {

            // Removes the entry with this media ID from the list object that both adapters share,
            // so the two notifications below show the shorter list.
            MyStringUtils.removeFromList(currentLabelList, imgId);


            myLabelAdapter.notifyDataSetChanged();
            viewPagerAdapter.notifyDataSetChanged();

            MyStringUtils.showToast(activity, "删除成功");
            // The pager keeps its page, which now shows the next photo: select that one. With no
            // photo left the pager closes.
            if (currentLabelList.size() > 0) {
                getImgUriStr(albumViewpager.getCurrentItem());
            } else {
                hideViewPager();
            }
        }
        // Runs even when the delete failed. After a successful delete getImgUriStr has set
        // selectIndex to the pager's current item; e.g. deleting the last of five photos leaves
        // the pager on index 3, shown as "4/4".
        tvCountView.setText((selectIndex + 1) + "/" + (currentLabelList.size()));

    }


    /**
     * ViewPager的滑动监听事件
     * @param position
     * @param positionOffset
     * @param positionOffsetPixels
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 滑动选中
     * @param position
     */
    @Override
    public void onPageSelected(int position) {
        // Page callbacks can come before showViewPager has attached an adapter; the count is then
        // taken from the adapter, not from the list.
        if (albumViewpager.getAdapter() != null) {
            String currentPager = (position + 1) + "/" + albumViewpager.getAdapter().getCount();
            tvCountView.setText(currentPager);
            getImgUriStr(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }



    @Override
    public void onRefreshAutoComplete(String text) {
        // Called as the text changes; filters in place so the suggestion adapter updates without
        // being replaced.
        Log.e(TAG,"onRefreshAutoComplete,text:" + text);
        //更新数据
        getAutoCompleteData(text);

    }

    @Override
    public void onSearch(String text) {
        Log.e(TAG,"onSearch,text:" + text);
        //更新result数据
        getResultData(text);

        // Shows the grid even when the search found nothing.
        gridView.setVisibility(View.VISIBLE);
        //第一次获取结果 还未配置适配器
        if (gridView.getAdapter() == null) {
            gridView.setAdapter(myLabelAdapter);
        } else {
            //更新适配器中的数据
            myLabelAdapter.notifyDataSetChanged();
        }

    }

}
