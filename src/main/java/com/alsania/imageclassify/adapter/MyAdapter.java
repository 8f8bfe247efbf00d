/*
 * Feeds a list of LocalFile images to a grid, one Glide-loaded picture per cell, and forwards taps
 * to the hosting PhotoAlbumDetailActivity2 by position. The constructor needs that activity as its
 * context and a PredictApplication as the application. getItem returns the LocalFile itself, while
 * getItemId gives 0 for every row.
 */
package com.alsania.imageclassify.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.PhotoAlbumDetailActivity2;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyAdapter extends BaseAdapter {

    private String TAG = "MyAdapter";
    private Context mContext;
    /**
     * Overwritten on every getView call, so it holds the item bound last, not the one tapped.
     */
    public LocalFile mLocalFile;
    List<LocalFile> paths;
    String selectPhotoUri;

    private WeakReference<PhotoAlbumDetailActivity2> weakReference;

    private PhotoAlbumDetailActivity2 activity;

    DisplayImageOptions options;

    public MyAdapter(Context context, List<LocalFile> list) {
        this.mContext = context;
        this.paths = list;
        // Universal Image Loader options: memory and disk caching, one drawable for the empty,
        // failed and loading states, RGB_565 bitmaps using half the memory of ARGB_8888, and a
        // target width taken from the application's getQuarterWidth with a height of 0.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.detailpic_no)  // resource or drawable
                .showImageOnFail(R.drawable.detailpic_no) // resource or drawable
                .showImageOnLoading(R.drawable.detailpic_no)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .setImageSize(new ImageSize(((PredictApplication) context.getApplicationContext()).getQuarterWidth(), 0))
                .displayer(new SimpleBitmapDisplayer())
                .build();
        // Like the application cast above, this throws ClassCastException unless the context is a
        // PhotoAlbumDetailActivity2.
        weakReference = new WeakReference<PhotoAlbumDetailActivity2>((PhotoAlbumDetailActivity2) context);
    }


    @Override
    public int getCount() {
        // Logs the list size every time the grid asks for the count.
        Log.e(TAG, "paths=" + paths.size());

        return paths.size();
    }

    @Override
    public LocalFile getItem(int i) {
        return paths.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // Reuses a recycled view only when it carries a ViewHolder tag; otherwise it inflates
        // grid_list_item and tags it.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView =
                    LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(viewHolder);
        }
        // Glide then loads this item's original URI, showing a half-size thumbnail while the full
        // image loads, with placeholder and error drawables, and caching the source data on disk.
        mLocalFile = paths.get(position);
        Log.e(TAG, "mLocalFile:" + mLocalFile.getOriginalUri() + ",position=" + position);
        /**
         * 使用Glide加载图片
         */
        Glide.with(mContext).load(mLocalFile.getOriginalUri())
                .placeholder(R.drawable.detailpic_no)
                .error(R.drawable.error)
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)        //设置缓存来源
                .into(viewHolder.imageView);

        activity = weakReference.get();
        // Set on each bind so a reused cell forwards its current position to showViewPager and
        // then to getImgUriStr.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showViewPager(position);
                activity.getImgUriStr(position);
            }
        });
        return convertView;
    }

    /**
     * Caches the cell's ImageView in the view's tag.
     */
    private class ViewHolder {
        ImageView imageView;
    }
}
