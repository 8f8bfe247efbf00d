/*
 * Shows face images from LocalImageHelper.getAllFacePath in a grid led by a camera cell, and opens
 * any of them full screen in an AlbumViewPager. initDate loads the list, then initView has the
 * grid adapter insert a placeholder at index 0 and builds the pager adapter from that same list.
 * Grid positions, pager pages and getImgUriStr indexes therefore all refer to one element, with
 * images at 1..n. Opening or swiping to a photo records it. "选择" then starts
 * MyCelebrityDetectResultActivity with a Bundle holding that URI and my_celebr_img_from set to 6.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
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
import android.widget.RelativeLayout;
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
 * 展示人脸图片的活动页面
 */
public class MyCelebrityDetectListByLocalActivity extends BaseActivity implements View.OnClickListener, MatrixImageView.OnSingleTapListener {

    private String TAG = "MyCeleDetListByLocActy";
    /**
     * Reference to this activity for the anonymous Runnable and listeners that need it as a
     * Context or as the activity.
     */
    private MyCelebrityDetectListByLocalActivity activity = this;
    private GridView gridView;
    private LocalImageHelper helper;
    private List<String> allFaceImgPathList;
    /**
     * Shared by both adapters and getImgUriStr; after setCameraShow, element 0 is the camera
     * placeholder and the images follow.
     */
    private List<LocalFile> allFaceImgList = null;

    private TextView tvLabelTitle;
    private ImageView ivBackAlbum;
    private TextView tvCountView;
    private RelativeLayout rlAlbumTitleBar;
    private ImageView ivBack;
    private AlbumViewPager viewPager;
    private View pageContainer;
    private View rlHeader;
    private View decorView;

    private TextView tvSeletct;
    private MyCameraAdapter myCameraAdapter;
    private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;

    /**
     * Set by getImgUriStr. selectImgUri stays null until a photo is opened or paged to, and it is
     * the only one of the three sent onward.
     */
    private String selectImgUri;
    private int selectIndex;
    private int imgId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_celebrity_detect_list);

        // Must precede initView, whose adapters wrap the list loaded here.
        initDate();
        initView();
        // Used later by onSingleTap to switch the system UI flags.
        decorView = getWindow().getDecorView();
    }


    private void initView() {
        gridView = (GridView) findViewById(R.id.gridView);

        tvLabelTitle = (TextView) findViewById(R.id.label_title);
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        pageContainer = findViewById(R.id.pagerview);
        rlHeader = findViewById(R.id.rl_header);
        rlAlbumTitleBar = (RelativeLayout) findViewById(R.id.rl_album_title_bar);
        tvCountView = (TextView) findViewById(R.id.tv_title_label);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        viewPager = (AlbumViewPager) findViewById(R.id.album_viewpager);

        tvSeletct = (TextView) findViewById(R.id.tv_title_right);
        tvSeletct.setText("选择");
        tvLabelTitle.setText("名人识别");
        ivBack.setOnClickListener(this);
        ivBackAlbum.setOnClickListener(this);
        viewPager.setOnSingleTapListener(this);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tvSeletct.setOnClickListener(this);
        // onCreate is on the UI thread, so this runs immediately and the grid gets its adapter
        // before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against setCameraShow inserting a second placeholder.
                if (myCameraAdapter == null) {
                    myCameraAdapter = new MyCameraAdapter(activity, allFaceImgList);
                    myCameraAdapter.setCameraShow();
                    // Built after the placeholder is in the list, so page p shows the same element
                    // as grid position p.
                    viewPagerAdapter = viewPager.new LocalViewPagerAdapter(allFaceImgList);
                }
                gridView.setAdapter(myCameraAdapter);
            }
        });
    }

    private void initDate() {
        helper = LocalImageHelper.getInstance();
        allFaceImgPathList = new ArrayList<>();
        // An empty list is not an error: the toast shows and the grid holds only the camera cell.
        allFaceImgList = helper.getAllFacePath();
        if (allFaceImgList.size() <= 0) {
            MyStringUtils.showToast(this, "没有人脸图片");
        }
        // Logs the count before setCameraShow adds the placeholder, so this is the number of
        // images alone.
        Log.e(TAG, "allFaceImgList:" + allFaceImgList.size());

    }

    /**
     * Hides the grid and title bar, shows the pager at the tapped position, and plays a 300 ms
     * zoom from 90% with a fade from 10% opacity about the container's centre.
     */
    public void showViewPager(int position) {
        pageContainer.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        rlAlbumTitleBar.setVisibility(View.GONE);

        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(position);

        // Sets the counter directly instead of waiting for onPageSelected. The list size includes
        // the placeholder, so with 3 images, opening position 2 shows "2/3".
        tvCountView.setText(position + "/" + (allFaceImgList.size() - 1));
        // true shares one interpolator between the scale and the fade.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        sa.setDuration(300);
        as.addAnimation(sa);
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
        aa.setDuration(300);
        as.addAnimation(aa);
        pageContainer.startAnimation(as);
    }

    /**
     * position includes the placeholder: 1 is the first image, and 0 would read the placeholder
     * entry.
     */
    public void getImgUriStr(int position) {
        selectIndex = position;
        selectImgUri = allFaceImgList.get(position).getOriginalUri();
        imgId = allFaceImgList.get(position).getMediaID();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideViewPager();
                break;
            case R.id.iv_back_album:
                finish();
                break;

            // selectImgUri is null here if nothing has been opened yet.
            case R.id.tv_title_right:
                Bundle bundle = new Bundle();
                bundle.putString("select_img_uri_str", selectImgUri);
                bundle.putInt("my_celebr_img_from", 6);
                ActivityHelper.jumpWithBundleNoFinish(activity, MyCelebrityDetectResultActivity.class, bundle);
                break;

            default:
                break;
        }

    }

    /**
     * Toggles the header on each tap. It fades out and then goes GONE, or becomes VISIBLE before
     * fading in, so the animation is visible either way. The decor view's system UI flags are
     * switched to match.
     */
    @Override
    public void onSingleTap() {
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setDuration(300);
            rlHeader.startAnimation(aa);
            rlHeader.setVisibility(View.GONE);

            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);

            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(300);
            rlHeader.startAnimation(aa);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);

        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {


            if (viewPager.getAdapter() != null) {
                // getCount includes the placeholder page, so with 4 images, page 4 reads "4/4".
                String pageNum = position + "/"
                        + (viewPager.getAdapter().getCount() - 1);
                tvCountView.setText(pageNum);
                getImgUriStr(position);

            }
            // Page 1 is the first image. Locking scrolling there stops the user from reaching the
            // placeholder at page 0, and every other page unlocks it again.
            if(position==1){
                viewPager.setScrollable(false);
            }else {
                viewPager.setScrollable(true);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    /**
     * Reverses showViewPager's effect in 200 ms, shrinking to 90% and fading out, then rebinds the
     * grid.
     */
    private void hideViewPager() {
        pageContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        rlAlbumTitleBar.setVisibility(View.VISIBLE);

        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        sa.setDuration(200);
        as.addAnimation(sa);
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(200);
        as.addAnimation(aa);
        pageContainer.startAnimation(as);
        myCameraAdapter.notifyDataSetChanged();
    }

    /**
     * Grid adapter over the list passed in, held by reference. Position 0 is the camera cell and
     * the rest are images.
     */
    public class MyCameraAdapter extends BaseAdapter {
        private static final int TYPE_CAMERA = 0;
        private static final int TYPE_PHOTO = 1;
        private int mWidth;
        private Context context;
        private List<LocalFile> pathList;
        private LocalFile localFile;

        public MyCameraAdapter(Context context, List<LocalFile> pathList) {
            this.context = context;
            this.pathList = pathList;

            int width = CommonUtils.getWidthInPx(context);
            //设置item宽和高
            mWidth = (width - CommonUtils.dip2px(context, 4)) / 3;
        }

        /**
         * Separate recycling pools for the two layouts, so a reused view always matches its type
         * and its holder tag.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? TYPE_CAMERA : TYPE_PHOTO;
        }

        @Override
        public int getCount() {
            // One more than the image count once the placeholder is in.
            return pathList.size();
        }

        @Override
        public LocalFile getItem(int position) {
            return pathList.size() == 0 ? null : pathList == null ? null : pathList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 显示相机
         */
        public void setCameraShow() {
            // Prepends a blank LocalFile with id 0, moving each image up one index; every call
            // adds another entry.
            LocalFile camera = new LocalFile();
            camera.setId(0);
            pathList.add(0, camera);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A non-null convertView is already the right type, so only its tag is read.
            int type = getItemViewType(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == TYPE_CAMERA) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_camera_layout, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.iv_camera);

                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                }
                // Both cell types get the same square size, and the holder is attached once, at
                // inflation.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mWidth, mWidth);
                convertView.setLayoutParams(lp);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == TYPE_CAMERA) {

                // Rebound on each call, since a recycled cell may have served another position.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens MyCameraActivity with my_camera_from set to 2.
                        ActivityHelper.jumpWithIntNoFinish(activity, MyCameraActivity.class, "my_camera_from", 2);
                    }
                });


            } else {

                // localFile is overwritten on each image bind and holds only the current item.
                localFile = pathList.get(position);
                // centerCrop fills the square cell, and thumbnail(0.1f) shows a tenth-size load of
                // the same image first.
                Glide.with(context)
                        .load(localFile.getOriginalUri())
                        .centerCrop()
                        .placeholder(R.drawable.detailpic_no)//设置占位图片
                        .error(R.drawable.error) //设置错误图片
                        .thumbnail(0.1f)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)  //设置缓存图片(DiskCacheStrategy.NONE：不做任何缓存,DiskCacheStrategy.SOURCE:只缓存最原始的全尺寸图,DiskCacheStrategy.RESULT：只缓存等比例压缩过后的图片,DiskCacheStrategy.ALL:两种都缓存)
                        .into(holder.imageView);

                // The final position binds the click to the item this cell currently shows.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening the pager comes first, then the selection is stored, using the
                        // same index the pager listener would use.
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

}
