/*
 * Shows the face images returned by LocalImageHelper.queryAllFaceImg in a grid whose first cell
 * opens MyCameraActivity, and lets the user open any image full screen in an AlbumViewPager.
 * onCreate loads the list first and builds the views second, because both adapters are built over
 * that one list. The grid adapter inserts a placeholder at index 0 of the list, and the pager
 * adapter is built from it afterwards. As a result, grid positions, pager pages and the indexes
 * read by getImgUriStr all point at the same element, with images at 1..n. Tapping a cell or
 * swiping records the chosen image, and the "选择" button sends its URI to
 * MyCelebrityDetectResultActivity.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.os.Bundle;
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

public class MyCelebrityDetectListActivity extends BaseActivity implements View.OnClickListener, MatrixImageView.OnSingleTapListener {

    private String TAG = "MyCeleDetListActivity";
    /**
     * Keeps a reference to this activity so the anonymous Runnable and listeners can pass it where
     * a Context or the activity is needed.
     */
    private MyCelebrityDetectListActivity activity = this;
    private GridView gridView;
    private LocalImageHelper helper;
    private List<String> allFaceImgPathList;
    /**
     * The one list used by the grid adapter, the pager adapter and getImgUriStr. After
     * setCameraShow its index 0 is the camera placeholder, so the image at grid position p is
     * element p.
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
     * Last choice recorded by getImgUriStr: the image's original URI, its list index and its media
     * id. Of these, only the URI is sent on, by onClick.
     */
    private String selectImgUri;
    private int selectIndex;
    private int imgId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_celebrity_detect_list);

        // initDate must run before initView, since the adapters created in initView wrap
        // allFaceImgList.
        initDate();
        initView();
        // Fetched once here; onSingleTap later switches its system UI visibility flags.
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
        // onCreate runs on the UI thread, so runOnUiThread executes this at once rather than
        // posting it, and the grid has its adapter before onCreate returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check keeps setCameraShow from inserting a second placeholder into the
                // shared list.
                if (myCameraAdapter == null) {
                    myCameraAdapter = new MyCameraAdapter(activity, allFaceImgList);
                    myCameraAdapter.setCameraShow();
                    // Created after setCameraShow, so the list it receives already starts with the
                    // placeholder and page p matches grid position p.
                    viewPagerAdapter = viewPager.new LocalViewPagerAdapter(allFaceImgList);
                }
                gridView.setAdapter(myCameraAdapter);
            }
        });
    }

    private void initDate() {
        helper = LocalImageHelper.getInstance();
        allFaceImgPathList = new ArrayList<>();
        // An empty result still leads to a grid, holding just the camera cell.
        allFaceImgList = helper.queryAllFaceImg();
        if (allFaceImgList.size() > 0) {
            for (LocalFile localFile : allFaceImgList) {
                //全部人脸图片
                allFaceImgPathList.add(localFile.getOriginalUri());

            }
        } else {
            MyStringUtils.showToast(this, "没有人脸图片");
        }

    }

    /**
     * Swaps the grid for the pager and plays a 200 ms zoom from 90% to full size about the
     * container's centre, with a fade from 10% to full opacity. The page counter is left to
     * onPageSelected.
     */
    public void showViewPager(int position) {
        pageContainer.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        rlAlbumTitleBar.setVisibility(View.GONE);

        // The adapter is set again on each open, then the pager jumps to the tapped grid position,
        // which is the same list index.
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(position);

        // Passing true makes the scale and the fade share one interpolator, so both run in step.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        sa.setDuration(200);
        as.addAnimation(sa);
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
        aa.setDuration(200);
        as.addAnimation(aa);
        pageContainer.startAnimation(as);
    }

    /**
     * position counts the placeholder, so 1 picks the first image and 0 would read the placeholder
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

            // selectImgUri is set only by getImgUriStr, that is, after a photo has been tapped or
            // paged to.
            case R.id.tv_title_right:
                // Only the URI is passed, under the key select_img_uri_str, and it is null if no
                // photo has been chosen yet.
                ActivityHelper.jumpWithStrNoFinish(activity, MyCelebrityDetectResultActivity.class, "select_img_uri_str", selectImgUri);
                break;

            default:
                break;
        }

    }

    /**
     * Each single tap on the pager toggles the header. When hiding, the fade-out starts before the
     * header is set to GONE. When showing, the header is set to VISIBLE first so the fade-in can
     * be seen. Both branches also apply the matching ExtraKey flag to the decor view.
     */
    @Override
    public void onSingleTap() {
        if (rlHeader.getVisibility() == View.VISIBLE) {
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setDuration(200);
            rlHeader.startAnimation(aa);
            rlHeader.setVisibility(View.GONE);

            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            rlHeader.setVisibility(View.VISIBLE);

            AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
            aa.setDuration(200);
            rlHeader.startAnimation(aa);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);

        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position) {

            if (viewPager.getAdapter() != null) {
                // The count includes the placeholder page, so with 3 images the pager has 4 pages
                // and page 1 reads "1/3".
                String pageNum = position + "/"
                        + (viewPager.getAdapter().getCount() - 1);

                tvCountView.setText(pageNum);
                // Swiping also updates the selection, so "选择" sends the photo on screen.
                getImgUriStr(position);
            }
            // No swiping back from the first photo (page 1) to the camera entry at page 0.
            viewPager.setScrollable(position != 1);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    /**
     * Restores the grid and title bar and plays the reverse of showViewPager's animation, from
     * 100% to 90% size and from opaque to clear, over 200 ms.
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
        // Rebinds the grid cells so they match the current state of the shared list.
        myCameraAdapter.notifyDataSetChanged();
    }

    /**
     * Works on the very list passed to it, not a copy, since the constructor only stores the
     * reference. Position 0 is always the camera cell, and every later position is an image.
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
         * Two view types make the grid recycle camera and image cells separately, so a convertView
         * always comes from the matching layout and its ViewHolder tag fits.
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
            // Once setCameraShow has run, this is one more than the number of images.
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
            // Adds a blank LocalFile with id 0 at the front of the shared list, shifting every
            // image up by one. Each call adds one more such entry.
            LocalFile camera = new LocalFile();
            camera.setId(0);
            pathList.add(0, camera);

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder;
            // Only a fresh view needs inflating and a holder; a recycled one already carries its
            // holder as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == TYPE_CAMERA) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_camera_layout, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.iv_camera);
                    convertView.setTag(holder);
                    // Only the camera cell is given the square mWidth size here; image cells get
                    // no layout params in this method.
                    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mWidth, mWidth);
                    convertView.setLayoutParams(lp);

                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                    convertView.setTag(holder);

                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (type == TYPE_CAMERA) {

                // Listeners are set on every bind, because a recycled view may have shown another
                // position before.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens MyCameraActivity with my_camera_from set to 2.
                        ActivityHelper.jumpWithIntNoFinish(activity, MyCameraActivity.class, "my_camera_from", 2);
                    }
                });


            } else if (type == TYPE_PHOTO) {

                // localFile holds only the item being bound and is overwritten on every image
                // bind.
                localFile = pathList.get(position);
                // Glide shows the placeholder drawable while loading and the error drawable on
                // failure. thumbnail(0.5f) first shows a half-size load of the same image.
                Glide.with(context)
                        .load(localFile.getOriginalUri())
                        .placeholder(R.drawable.detailpic_no)//设置占位图片
                        .error(R.drawable.error) //设置错误图片
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)  //设置缓存图片(DiskCacheStrategy.NONE：不做任何缓存,DiskCacheStrategy.SOURCE:只缓存最原始的全尺寸图,DiskCacheStrategy.RESULT：只缓存等比例压缩过后的图片,DiskCacheStrategy.ALL:两种都缓存)
                        .into(holder.imageView);

                // The captured final position ties the listener to the item this cell was last
                // bound to.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The pager is opened before the selection is recorded; onPageSelected
                        // records it too whenever the page changes, and both use the same index.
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
