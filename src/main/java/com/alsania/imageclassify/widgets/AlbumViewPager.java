package com.alsania.imageclassify.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 全屏查看大图的ViewPager
 * Each page is a zoomable MatrixImageView of one photo; single taps on a page go to the listener
 * set with setOnSingleTapListener.
 */
public class AlbumViewPager extends ViewPager {

    private MatrixImageView.OnSingleTapListener onSingleTapListener;
    private boolean scrollable = true;
    private float downX;

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

    /**
     * false keeps the user from swiping back to the page before the current one (the face lists
     * turn it off on page 1, so the camera cell at page 0 cannot be reached); forward swipes stay.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        holdBack(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        holdBack(ev);
        return super.onTouchEvent(ev);
    }

    /**
     * 不可滑动时，把向右(回到上一页)的拖动留在按下的位置
     */
    private void holdBack(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        } else if (!scrollable && ev.getX() > downX) {
            ev.setLocation(downX, ev.getY());
        }
    }

    /**
     * 大图适配器：显示每张图片的原图Uri
     */
    public class LocalViewPagerAdapter extends PagerAdapter {

        private List<LocalFile> paths;

        public LocalViewPagerAdapter(List<LocalFile> paths) {
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MatrixImageView imageView = new MatrixImageView(container.getContext());
            // The listener is read at tap time, so one set after this page was built still works.
            imageView.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    if (onSingleTapListener != null) {
                        onSingleTapListener.onSingleTap();
                    }
                }
            });
            String uri = paths.get(position).getOriginalUri();
            // A null uri is the camera cell of the face lists: its page stays empty.
            if (uri != null) {
                Glide.with(getContext()).load(uri).dontAnimate()
                        .placeholder(R.drawable.detailpic_no).error(R.drawable.error).into(imageView);
            }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Glide.clear((View) object);
            container.removeView((View) object);
        }

        /**
         * Every page is rebuilt on notifyDataSetChanged, so a deleted photo's page goes away.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
