/*
 * Shows every face image from the local database in a three-column grid whose first cell opens the
 * camera, and opens a tapped image full-screen in a swipeable pager. initDate loads the face list
 * before initView builds the grid, because the adapter is built on that list. The adapter puts a
 * blank camera entry at index 0 of that same list, so the grid, the pager and the selection fields
 * all use the same indices. Tapping or swiping an image records its URI and an id derived from its
 * media ID; the header's select button passes these to the search-result screen.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面说明：我的人脸搜图
 */
public class MyFaceSearchListByFeatureActivity extends BaseActivity implements View.OnClickListener, MatrixImageView.OnSingleTapListener {
    private String TAG = "MyFaceSearchListActivity";
    private GridView gridView;
    private ImageView ivBack, ivBackAlbum;

    private AlbumViewPager viewPager;//显示大图的自定义ViewPager
    private View pageContainer;//大图容器view
    private TextView tvSeletct, tvCountView, tvLabelTitle;
    /**
     * Kept so anonymous listeners and the inner adapter can pass this activity to the jump helper
     * and the adapter.
     */
    private MyFaceSearchListByFeatureActivity activity = this;
    private MySearchAdapter mySearchAdapter;

    private LocalImageHelper helper;
    /**
     * Together with selectIndex, imgId and faceCountId, set only by getImgUriStr; until an image
     * is opened or swiped to, the select button sends null values.
     */
    private String selectImgUri;
    private int selectIndex = 0;

    private String faceCountId;

    private View rlHeader;
    private View decorView;//根view

    private int imgId;//所选图片的sql id

    /**
     * Shared with the grid adapter and the pager adapter, and includes the blank camera entry the
     * adapter inserts at index 0.
     */
    private List<LocalFile> allFaceImageList = null;

    /**
     * 主函数，变量初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initDate has to run before initView, since initView builds the adapter from
        // allFaceImageList; decorView is read only later, in onSingleTap.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_celebrity_detect_list);
        initDate();
        initView();
        decorView = getWindow().getDecorView();
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridView);
        tvLabelTitle = (TextView) findViewById(R.id.label_title);
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        pageContainer = findViewById(R.id.pagerview);
        rlHeader = findViewById(R.id.rl_header);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        viewPager = (AlbumViewPager) findViewById(R.id.album_viewpager);
        tvSeletct = (TextView) findViewById(R.id.tv_title_right);
        tvSeletct.setText("选择");
        tvLabelTitle.setText("人脸搜图");

        ivBack.setOnClickListener(this);
        ivBackAlbum.setOnClickListener(this);
        viewPager.setOnSingleTapListener(this);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tvSeletct.setOnClickListener(this);

        // onCreate runs on the UI thread, so this Runnable runs at once rather than being queued;
        // the null check keeps the camera entry from being inserted twice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mySearchAdapter == null) {

                    mySearchAdapter = new MySearchAdapter(activity, allFaceImageList);
                    mySearchAdapter.setCameraShow();
                }
                gridView.setAdapter(mySearchAdapter);//初始化gridView的适配器
            }
        });

    }

    private void initDate() {
        helper = LocalImageHelper.getInstance();
        allFaceImageList = helper.getAllFacePath();
        // An empty result only shows a toast; the grid still gets the camera cell the adapter
        // adds.
        if (allFaceImageList.size()==0){
            MyStringUtils.showToast(this,"没有人脸图片");
        }

    }

    /**
     * Grid adapter with two cell types: position 0 is the camera cell and all later positions are
     * face thumbnails, each sized to a square a third of the screen width.
     */
    public class MySearchAdapter extends BaseAdapter {

        private Context context;
        private List<LocalFile> pathList;
        private LocalFile localFile;
        private int mWidth;

        private static final int TYPE_CAMERA = 0;
        private static final int TYPE_PHOTO = 1;
        //第一行显示拍照页面，因此重写getViewTypeCount()和getItemViewType(position)两个函数

        public MySearchAdapter(Context context, List<LocalFile> pathList) {
            this.context = context;
            this.pathList = pathList;
            // If 4dp converts to 12px on a 1080px-wide screen, each cell is (1080 - 12) / 3 =
            // 356px square.
            int screenWidth = CommonUtils.getWidthInPx(context);
            mWidth = (screenWidth - CommonUtils.dip2px(context, 4)) / 3;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 gets the camera layout, which matches the entry setCameraShow puts
            // at index 0.
            return position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
        }

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public LocalFile getItem(int position) {
            return pathList.size() == 0 || pathList == null ? null : pathList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setCameraShow() {
            LocalFile localFile=new LocalFile();
            localFile.setId(0);
            // pathList is the activity's allFaceImageList object, so this insert also shifts every
            // face image up by one in the pager and in getImgUriStr.
            pathList.add(0, localFile);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The view type decides which layout is inflated; because getViewTypeCount returns 2,
            // a recycled convertView always comes from the same type, so its tag holds the
            // matching ViewHolder.
            final int layoutType = getItemViewType(position);//得到当前布局的类型
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                if (layoutType == TYPE_CAMERA) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_camera_layout, null);
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_camera);
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                }
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(mWidth, mWidth);//重新设置item的宽高
                convertView.setLayoutParams(layoutParams);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Listeners are set on every bind, not only on inflation, so a recycled view never
            // keeps a click handler for an old position.
            if (layoutType == TYPE_CAMERA) {
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("my_camera_from", 3);
                        // The cast needs the list from getAllFacePath to be an ArrayList; the list
                        // sent includes the blank camera entry.
                        bundle.putParcelableArrayList("all_face_id_list", (ArrayList<? extends Parcelable>) allFaceImageList);
                        ActivityHelper.jumpWithBundleNoFinish(activity, MyCameraActivity.class, bundle);

                    }
                });


            } else {
                // Glide shows a half-size thumbnail first and caches the original data on disk;
                // placeholder and error drawables cover loading and failure.
                localFile = pathList.get(position);
                Glide.with(context)
                        .load(localFile.getOriginalUri())
                        .centerCrop()
                        .placeholder(R.drawable.detailpic_no)
                        .error(R.drawable.error)
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(viewHolder.imageView);

                // Opening the pager and recording the selection both use the grid position, which
                // is also the index into the shared list.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showViewPager(position);
                        getImgUriStr(position);
                    }
                });
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView imageView;
        }
    }

    //大图ViewPager的页面切换监听
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (viewPager.getAdapter() != null) {
                // The camera entry at index 0 is counted in the pager, so the total is count minus
                // one; with three faces the count is 4 and the second face shows "2/3".
                String s = position + "/" + (viewPager.getAdapter().getCount() - 1);
                tvCountView.setText(s);
                getImgUriStr(position);
            }
            if (position == 1) {
                viewPager.setScrollable(false);
            } else {
                viewPager.setScrollable(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    //显示大图
    public void showViewPager(int index) {
        pageContainer.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        findViewById(R.id.rl_album_title_bar).setVisibility(View.GONE);
        // A new pager adapter is built from the shared list every time the pager opens.
        viewPager.setAdapter(viewPager.new LocalViewPagerAdapter(allFaceImageList));
        viewPager.setCurrentItem(index);
        // Same numbering as the page listener: the grid index over the number of real images.
        String s = index + "/" + (allFaceImageList.size() - 1);
        tvCountView.setText(s);
        AnimationSet animationSet = new AnimationSet(true);
        // Scales from 90% to full size about the container's centre while fading in, both over 300
        // ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        scaleAnimation.setDuration(300);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(300);
        animationSet.addAnimation(alphaAnimation);
        pageContainer.startAnimation(animationSet);
    }

    public void getImgUriStr(int index) {
        selectIndex = index;
        // The index counts the camera entry, so index 1 is the first face image.
        selectImgUri = allFaceImageList.get(index).getOriginalUri();
        imgId=allFaceImageList.get(index).getMediaID();
        // The id is the media ID followed by "_1", so media ID 42 gives "42_1".
        faceCountId = imgId + "_1";
    }

    //单点点击
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideViewPager();
                break;
            case R.id.iv_back_album:
                //返回人脸相册首页
                finish();
                break;
            case R.id.tv_title_right:
                // Sends whatever image was last opened or swiped to, plus a source code of 2 for
                // the result screen.
                Bundle bundle = new Bundle();
                bundle.putString("select_img_uri_str", selectImgUri);
                bundle.putString("face_count_id", faceCountId);
                bundle.putInt("my_face_searth_select_img_from", 2);
                ActivityHelper.jumpWithBundleNoFinish(activity, MyFaceSearchResultByFeatureActivity.class, bundle);
                break;

        }
    }

    @Override
    public void onSingleTap() {
        // A single tap in the pager toggles the header: fading it out also hides the status bar,
        // and showing it brings the status bar back.
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(300);
            rlHeader.startAnimation(alphaAnimation);
            rlHeader.setVisibility(View.GONE);
            // The header is set GONE right after its fade-out starts; the running animation keeps
            // drawing until it finishes.
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(300);
            rlHeader.startAnimation(alphaAnimation);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }

    }

    /**
     * Reverses showViewPager with a shorter 200 ms shrink and fade-out while the grid and title
     * bar are shown again.
     */
    private void hideViewPager() {
        pageContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        findViewById(R.id.rl_album_title_bar).setVisibility(View.VISIBLE);

        //实现大图缩放
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        animationSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(200);
        animationSet.addAnimation(alphaAnimation);
        pageContainer.startAnimation(animationSet);
        // Makes the grid rebind its cells when it returns.
        mySearchAdapter.notifyDataSetChanged();
    }

}
