/*
 * Binds LocalFile photos to a sticky-header grid of cropped thumbnails, grouped under headers that
 * show the calendar day taken from each file's date string. For each item the grid asks
 * getHeaderId for a per-day key, which getTimeInfo produces, and asks getHeaderView for the label;
 * both read the same date prefix. Cell taps go to the owning MySelfieByFeatureActivity, held
 * through a weak reference, which receives the tapped position first in showViewPager and then in
 * getImgUriStr.
 */
package com.alsania.imageclassify.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.MySelfieByFeatureActivity;
import com.alsania.imageclassify.bean.LocalFile;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageSelfieAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private String TAG = "ImageSelfieAdapter";
    private Context context;
    private List<LocalFile> imageList;
    /**
     * Weak link to the hosting activity; each bind copies it into the activity field that the
     * click handlers read.
     */
    private WeakReference<MySelfieByFeatureActivity> weakReference;
    private MySelfieByFeatureActivity activity;

    public ImageSelfieAdapter(Context context, List<LocalFile> imageList) {
        this.context = context;
        this.imageList = imageList;
        // The context must be a MySelfieByFeatureActivity, or this cast throws ClassCastException
        // during construction.
        weakReference = new WeakReference<MySelfieByFeatureActivity>((MySelfieByFeatureActivity) context);
    }

    /**
     * Replaces only the list reference; the grid re-reads it after notifyDataSetChanged.
     */
    public void setData(ArrayList<LocalFile> imageList) {
        this.imageList = imageList;
    }

    @Override
    public int getCount() {
        return imageList.size() != 0 ? imageList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as a boxed Integer, not the LocalFile.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Inflates a cell only when no recycled view is offered, and otherwise reuses the
        // ViewHolder kept in the view's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_selfie_image, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // With an empty list, the cell is returned without an image or a click listener.
        if(imageList.size() > 0) {
            if (imageList != null) {
                String imgUri = imageList.get(position).getOriginalUri();
                // Loads the original URI through Glide with placeholder and error drawables, and
                // caches the undecoded source on disk.
                Glide.with(context)
                        .load(imgUri)
                        .asBitmap()                         //不支持播放gif动画
                        .dontAnimate()
                        .centerCrop()
                        .placeholder(R.drawable.detailpic_no)
                        .error(R.drawable.error)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)        //设置缓存来源
                        .into(viewHolder.imageView);

                activity = weakReference.get();
                // Set on every bind so a recycled cell always reports the position it currently
                // shows.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showViewPager(position);
                        activity.getImgUriStr(position);
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * 通过图片的拍摄时间来分组
     */
    @Override
    public long getHeaderId(int i) {
        // Items whose dates fall on the same day get equal ids, so the grid places them under one
        // header.
        String dateTaken = imageList.get(i).getDateStr();

        return getTimeInfo(dateTaken);
    }



    /**
     * 根据拍摄时间字符串获取当天的时间戳(yyyy/MM/dd)
     */
    private long getTimeInfo(String dateTaken) {

        // Stays zero for empty, too-short or unparseable dates, so all of those items share one
        // group.
        long time = 0;

        if (TextUtils.isEmpty(dateTaken)) {
            Log.e(TAG, "dateTaken:datetaken");
        } else if (dateTaken.length() >= 10) {
            // Cuts the first ten characters and turns colons into slashes, so yyyy:MM:dd HH:mm:ss
            // becomes yyyy/MM/dd and the time of day no longer affects the key.
            String dateStr = dateTaken.substring(0, 10).replace(":", "/");
            Log.e(TAG, "dateStr:" + dateStr);
            // Uses the default locale and time zone, giving the milliseconds of local midnight on
            // that day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date date = null;
            try {
                date = simpleDateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                time = date.getTime();
            }
        }
        return time;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder;

        // Header views are recycled through a tag holding the single time TextView.
        if (view == null) {
            headerViewHolder = new HeaderViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_time_header, null);
            headerViewHolder.tvTimeHeader = (TextView) view.findViewById(R.id.tv_time_header);
            view.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) view.getTag();
        }
        String dateTaken = imageList.get(i).getDateStr();
        if (TextUtils.isEmpty(dateTaken)) {
            headerViewHolder.tvTimeHeader.setText("时间流失");
        } else {
            // A length above nine is the same ten-character minimum that getTimeInfo checks, so
            // the label matches the grouping key's prefix.
            if (dateTaken.length() > 9) {
                dateTaken = dateTaken.substring(0, 10).replace(":", "/");
                headerViewHolder.tvTimeHeader.setText(dateTaken);
            } else {
                headerViewHolder.tvTimeHeader.setText("时间流失");
            }
        }
        return view;
    }

    /**
     * Holds a cell's ImageView so a recycled view needs no lookup.
     */
    class ViewHolder {
        ImageView imageView;
    }

    class HeaderViewHolder {
        public TextView tvTimeHeader;
    }
}
