/*
 * Feeds a grid with LocalFile results: each cell loads its file's original uri through Glide and,
 * when tapped, tells the search activity which position was tapped. The adapter holds the caller's
 * list itself, not a copy, and reads it by position on every call, so the grid shows whatever that
 * list holds at its next redraw; taps reach the activity only through the weak reference.
 */
package com.alsania.imageclassify.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.MultiLabelSearchActivity3;
import com.alsania.imageclassify.bean.LocalFile;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 多标签搜索结果的图片列表适配器，点击图片全屏显示
 */
public class MyLabelAdapter extends BaseAdapter {
    private Context context;
    private List<LocalFile> searchLabelResultList;
    private WeakReference<MultiLabelSearchActivity3> weakReference;

    /**
     * context must be a MultiLabelSearchActivity3; only a weak reference to it is kept.
     */
    public MyLabelAdapter(Context context, List<LocalFile> searchLabelResultList) {
        this.context = context;
        this.searchLabelResultList = searchLabelResultList;
        // The cast throws ClassCastException here for any other kind of context, at construction
        // rather than later on a tap.
        this.weakReference = new WeakReference<>((MultiLabelSearchActivity3) context);
    }

    @Override
    public int getCount() {
        return searchLabelResultList.size();
    }

    @Override
    public LocalFile getItem(int position) {
        return searchLabelResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; BaseAdapter's hasStableIds stays false, so the list does not
        // rely on these ids.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        LocalFile localFile = searchLabelResultList.get(position);
        // Shows detailpic_no while loading and error on failure, draws a half-size thumbnail
        // first, and keeps the source image in the disk cache.
        Glide.with(context).load(localFile.getOriginalUri()).placeholder(R.drawable.detailpic_no)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.error).thumbnail(0.5f)
                .into(viewHolder.imageView);
        // Set on every bind, so a recycled cell opens the position it shows now.
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null once the activity has been collected, in which case the tap is ignored.
                MultiLabelSearchActivity3 activity = weakReference.get();
                if (activity != null) {
                    activity.showViewPager(position);
                    activity.getImgUriStr(position);
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
    }
}
