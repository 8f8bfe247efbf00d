/*
 * Loads the photos filed under one label on a worker thread and shows them in a grid. A tap on a
 * cell passes that photo's original URI to ImgDetailInfoAcitvity. onCreate closes the activity
 * unless LocalImageHelper reports it is initialised. Otherwise initView reads the LABEL and TYPE
 * extras, wires the pager and header views, and calls showPhoto. showPhoto sets currentLabelList
 * and the grid adapter on the UI thread, so every click handler and the pager depend on that list
 * having been set first. A pager mode swaps the grid for an AlbumViewPager over the same list, and
 * a single tap there hides or shows the header bar and status bar together.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

/**
 * Shows the photos stored under one label as a grid. Tapping a cell opens ImgDetailInfoAcitvity
 * with that photo's original URI. A pager mode over the same list also exists, and a single tap
 * toggles its header bar.
 */
public class PhotoAlbumDetailActivity extends BaseActivity implements MatrixImageView.OnSingleTapListener,View.OnClickListener{
    GridView gridView;

    PredictApplication mContext;
    /**
     * Stays null until the background load ends with TYPE 1 and a non-empty list; the click
     * handlers and showViewPager index into it by grid position.
     */
    List<LocalFile> currentLabelList = null;
    String label;
    /**
     * Read from the TYPE extra; showPhoto fills the grid only when it is 1.
     */
    int type;
    AlbumViewPager viewPager;

    View pageContainer;
    View headBar;
    TextView mCountView;
    ImageView mBackView;
    ImageView ivDetailImg;
    TextView title;

    private String TAG = "PhotoAlbumDetailActivty";
    /**
     * Shared LocalImageHelper instance, also used from the worker thread in showPhoto.
     */
    LocalImageHelper helper = LocalImageHelper.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature and fullscreen flags are set before setContentView, because window
        // features must be requested before content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_album_detail);
        mContext = PredictApplication.getInstance();
        Log.e(TAG,"mContext"+mContext);
        // If the helper is not initialised the activity finishes at once, and initView never runs
        // and decorView stays null.
        if (!LocalImageHelper.getInstance().isInited()) {
            this.finish();
        } else {
            Log.e(TAG, "initView");
            this.initView();
            // Captured after the views are set up; onSingleTap uses it to change system UI
            // visibility.
            decorView = getWindow().getDecorView();
        }
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridView);

        // getExtras() must return a bundle here, so callers have to send LABEL and, for the grid
        // to be filled, TYPE set to 1.
        label = getIntent().getExtras().getString("LABEL");
        type = getIntent().getExtras().getInt("TYPE");

        viewPager = (AlbumViewPager) findViewById(R.id.albumviewpager);
        pageContainer = findViewById(R.id.pagerview);
        headBar = findViewById(R.id.item_header);
        mCountView = (TextView) findViewById(R.id.item_count);
        mBackView = (ImageView) findViewById(R.id.item_back);
        ivDetailImg = (ImageView) findViewById(R.id.iv_img_detail);

        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setOnSingleTapListener(this);
        mBackView.setOnClickListener(this);
        ivDetailImg.setOnClickListener(this);
        Log.e(TAG,"Label selected:"+label+",type:"+type);
        title = (TextView)findViewById(R.id.label_title);

        showPhoto();

    }

    private void showPhoto(){
        // initImage and the label query run off the UI thread, and the result comes back through
        // runOnUiThread because views may only be touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"showPhoto");
                helper.initImage();
                final List<LocalFile> labelFileList = helper.getLocalFileList_59(label);
                PhotoAlbumDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG,"showPhoto run()");
                        // Any TYPE other than 1, or an empty list, leaves the grid without an
                        // adapter and currentLabelList null.
                        if (type == 1) {
                            if (labelFileList.size() != 0) {
                                // Set before the adapter is attached, so positions from grid
                                // clicks index the same list that the adapter shows.
                                currentLabelList = labelFileList;

                                MyAdapter adapter = new MyAdapter(PhotoAlbumDetailActivity.this,labelFileList);
                                title.setText(label);
                                gridView.setAdapter(adapter);
                                Log.e(TAG,"showPhoto run() setAdapter");
                            }
                        }
                    }
                });
            }
        }).start();
        Log.e(TAG,"---gridView--");

        // Registered right away, before the worker finishes. Item clicks can only arrive once the
        // adapter is attached, and by then currentLabelList is already filled.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URI is also kept in selectImgUri, which the iv_img_detail click reuses
                // later.
                selectImgUri = currentLabelList.get(position).getOriginalUri();
                Log.e(TAG,"selectImgUri:"+selectImgUri);

                Intent intent = new Intent(PhotoAlbumDetailActivity.this, ImgDetailInfoAcitvity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("select_img_uri_str", selectImgUri);
                intent.putExtras(mBundle);

                startActivity(intent);
            }
        });



    }


    /**
     * Shows the pager in place of the grid and title bar at the given position, then zooms from
     * 90% to full size while fading in over 300 ms. The pivot is the container's centre by integer
     * division, so a 1080x1921 container pivots at (540, 960).
     */
    private void showViewPager(int position) {
        pageContainer.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        findViewById(R.id.rl_album_title_bar).setVisibility(View.GONE);
        // A new adapter over currentLabelList is built on each call, so the pager reflects the
        // list as it is at that moment.
        viewPager.setAdapter(viewPager.new LocalViewPagerAdapter(currentLabelList));
        viewPager.setCurrentItem(position);

        AnimationSet asSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        scaleAnimation.setDuration(300);
        asSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
        alphaAnimation.setDuration(300);
        asSet.addAnimation(alphaAnimation);
        pageContainer.startAnimation(asSet);
    }

    /**
     * Last chosen photo URI. Grid clicks and getImgUriStr write it, and the iv_img_detail click
     * reads it.
     */
    private String selectImgUri;

    /**
     * Runs on each cell image's click. It looks up the URI at that position and opens the detail
     * screen under the key select_img_uri_str, leaving this activity open.
     */
    private void getImgUriStr(int position){
        selectImgUri = currentLabelList.get(position).getOriginalUri();
        Log.e("selectImgUri:",selectImgUri);

        ActivityHelper.jumpWithStrNoFinish(this, ImgDetailInfoAcitvity.class,"select_img_uri_str",selectImgUri);

    }


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (viewPager.getAdapter() != null) {
                // The counter is one-based: the third page of 12 reads 3/12.
                String str = String.valueOf(position + 1 + "/" + viewPager.getAdapter().getCount());
                mCountView.setText(str);
            } else {
                mCountView.setText("1/" + viewPager.getAdapter().getCount());
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private View decorView;
    @Override
    public void onSingleTap() {
        if (headBar.getVisibility() == View.VISIBLE) {
            AlphaAnimation aaUp = new AlphaAnimation(1f, 0f);
            aaUp.setDuration(300);
            headBar.startAnimation(aaUp);
            headBar.setVisibility(View.GONE);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusHide);
        } else {
            headBar.setVisibility(View.VISIBLE);
            AlphaAnimation aaUp = new AlphaAnimation(0f, 1f);
            aaUp.setDuration(300);
            headBar.startAnimation(aaUp);
            decorView.setSystemUiVisibility(ExtraKey.optionStatusShow);
        }
    }

    /**
     * Reverses showViewPager by restoring the grid and title bar and playing a 200 ms shrink to
     * 90% with a fade-out on the container. It then asks the grid adapter to redraw its cells.
     */
    private void hideViewPager() {
        pageContainer.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        findViewById(R.id.rl_album_title_bar).setVisibility(View.VISIBLE);
        AnimationSet asSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
        scaleAnimation.setDuration(200);
        asSet.addAnimation(scaleAnimation);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.0f);
        alphaAnimation.setDuration(200);
        asSet.addAnimation(alphaAnimation);
        pageContainer.startAnimation(asSet);
        ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();


    }

    @Override
    public void onClick(View v) {
        // Only the detail image and the back arrow are handled here. The detail image reuses
        // selectImgUri from the last selection.
        switch (v.getId()) {
            case R.id.iv_img_detail:
                Intent intent = new Intent(this, ImgDetailInfoAcitvity.class);
                intent.putExtra("select_img_uri_str",selectImgUri);
                startActivity(intent);
                break;
            case R.id.item_back:
                hideViewPager();
                break;
        }

    }


    /**
     * Grid adapter over a fixed LocalFile list; each cell is a single ImageView filled from that
     * file's original URI.
     */
    public class MyAdapter extends BaseAdapter {

        private Context m_context;
        private LayoutInflater mInflater;
        List<LocalFile> paths;

        /**
         * Overwritten on every getView call, so it holds the item of the cell bound most recently.
         */
        public LocalFile mLocalFile;

        DisplayImageOptions options;

        public MyAdapter(Context m_context, List<LocalFile> paths) {
            this.m_context = m_context;
            this.paths = paths;
            // Universal Image Loader options: one placeholder drawable covers the loading,
            // empty-URI and failure states, bitmaps decode as RGB_565, and the target size is
            // getQuarterWidth wide with height 0.
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .showImageForEmptyUri(R.drawable.detailpic_no)
                    .showImageOnFail(R.drawable.detailpic_no)
                    .showImageOnLoading(R.drawable.detailpic_no)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .setImageSize(new ImageSize(((PredictApplication) m_context.getApplicationContext()).getQuarterWidth(), 0))
                    .displayer(new SimpleBitmapDisplayer())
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
            return 0;
        }

        String selectPhotoUri;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view with no ViewHolder tag is inflated afresh like a new one, so every
            // view returned carries its holder in the tag.
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent, so the item's root layout parameters are not
                // applied from the grid.
                convertView = getLayoutInflater().inflate(R.layout.grid_list_item, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView imageView = viewHolder.imageView;
            mLocalFile = paths.get(position);
            Log.e("mLocalFile:",mLocalFile.getOriginalUri());
            // Glide shows a thumbnail at 10% scale first, then the full image with a cross-fade.
            // DiskCacheStrategy.ALL keeps both the source and the resized result on disk.
            Glide
                    .with(PhotoAlbumDetailActivity.this)
                    .load(mLocalFile.getOriginalUri())
                    .crossFade()// 图片过渡效果
                    .placeholder(R.drawable.detailpic_no)// 预览图
                    .error(R.drawable.error)// 错误时显示的图片
                    .thumbnail(0.1f)//设置的缩略图缩放的比率
                    .diskCacheStrategy(DiskCacheStrategy.ALL)//缓存优化:DiskCacheStrategy.ALL 使用DiskCacheStrategy.ALL
                    .into(viewHolder.imageView);
            // The listener is set again on each bind so a recycled cell captures its current
            // position. The image consumes the tap, and this path opens ImgDetailInfoAcitvity with
            // the same extra key as the grid's item click.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getImgUriStr(position);
                }
            });
            return convertView;
        }


        /**
         * Holds the cell's ImageView so that recycled views skip findViewById.
         */
        private class ViewHolder {
            ImageView imageView;
        }
    }
}
