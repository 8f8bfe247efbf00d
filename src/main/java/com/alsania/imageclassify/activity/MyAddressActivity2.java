/*
 * Groups the photos that carry GPS coordinates into places and lists them. initData sorts the
 * photos newest first, then puts each one in the first place whose first photo lies within
 * PLACE_DISTANCE, or starts a new place. Because of the sort, each place's first photo is its
 * newest, and it serves as cover, as name source and as the anchor for distance checks. placeList
 * is shared by the grouping, the adapter and the click handler, so a list position is directly an
 * index into the places.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.MyStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 地点：the photos with GPS grouped into places, one row per place with a cover and a count.
 * Tapping a place opens MyAddressListActivity with its photos, newest first.
 */
public class MyAddressActivity2 extends BaseActivity implements AdapterView.OnItemClickListener {

    /** A photo joins a place taken within this many metres of the place's first photo. */
    private static final float PLACE_DISTANCE = 1000f;

    private ImageView ivBackAlbum;
    private TextView labelTitle;
    private ListView lvAddress;

    private LocalImageHelper helper;
    /**
     * Every inner list is non-empty, because a place is created only when a photo is about to be
     * added to it.
     */
    private List<ArrayList<LocalFile>> placeList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        initView();
        initData();
    }

    private void initView() {
        ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
        labelTitle = (TextView) findViewById(R.id.label_title);
        lvAddress = (ListView) findViewById(R.id.lv_address);
        labelTitle.setText("地点");
        ivBackAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        helper = LocalImageHelper.getInstance();
        List<LocalFile> gpsFileList = helper.queryAddressDate();
        // With no located photos the list gets no adapter and stays empty.
        if (gpsFileList.isEmpty()) {
            MyStringUtils.showToast(this, "没有带位置信息的图片");
            return;
        }
        // Newest first: the EXIF date text "YYYY:MM:DD HH:MM:SS" sorts as text, no date last.
        Collections.sort(gpsFileList, new Comparator<LocalFile>() {
            @Override
            public int compare(LocalFile a, LocalFile b) {
                // A missing date becomes "", the lowest text, so in descending order it ends up
                // after every real date.
                String dateA = a.getDateStr() == null ? "" : a.getDateStr();
                String dateB = b.getDateStr() == null ? "" : b.getDateStr();
                // Comparing b to a reverses the natural order, e.g. "2021:03:01 10:00:00" comes
                // before "2019:12:31 23:59:59".
                return dateB.compareTo(dateA);
            }
        });
        // One reused array receives each result; distanceBetween writes the metres into element 0.
        float[] distance = new float[1];
        for (LocalFile localFile : gpsFileList) {
            ArrayList<LocalFile> place = null;
            // Places are tested in creation order and the first one in range wins, even if a later
            // place is nearer. Because only the anchor is measured, two photos each 900 m from it
            // on opposite sides join the same place while lying 1800 m apart.
            for (ArrayList<LocalFile> candidate : placeList) {
                LocalFile first = candidate.get(0);
                Location.distanceBetween(first.getLatitude(), first.getLongitude(),
                        localFile.getLatitude(), localFile.getLongitude(), distance);
                // The bound is inclusive: a photo exactly 1000 m from the anchor still joins.
                if (distance[0] <= PLACE_DISTANCE) {
                    place = candidate;
                    break;
                }
            }
            if (place == null) {
                place = new ArrayList<>();
                placeList.add(place);
            }
            place.add(localFile);
        }
        lvAddress.setAdapter(new PlaceAdapter(this));
        lvAddress.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // putParcelableArrayList needs LocalFile to be Parcelable. The place's list is already
        // newest first.
        bundle.putParcelableArrayList("my_addr_list", placeList.get(position));
        ActivityHelper.jumpWithBundleNoFinish(this, MyAddressListActivity.class, bundle);
    }

    /**
     * The name of a place: the city and district already looked up for its newest photo, or else
     * its coordinates.
     */
    private String getPlaceName(LocalFile cover) {
        // Reads the cover's stored row by media id, where a city and district from an earlier
        // lookup may be present.
        LocalFile addrInfoFile = helper.getOneImgAllDataByImageid(cover.getMediaID());
        String city = addrInfoFile == null ? null : addrInfoFile.getCity();
        // A null city and the text "null" both count as unknown and fall back to coordinates.
        if (city != null && !city.equals("null")) {
            return city + " " + addrInfoFile.getDistrict();
        }
        // E.g. latitude 31.23041 and longitude 121.47370 become "31.2304, 121.4737".
        return String.format("%.4f, %.4f", cover.getLatitude(), cover.getLongitude());
    }

    private class PlaceAdapter extends BaseAdapter {
        private Context context;

        PlaceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return placeList.size();
        }

        @Override
        public Object getItem(int position) {
            return placeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_address, parent, false);
                holder.ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
                holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_place);
                holder.tvCount = (TextView) convertView.findViewById(R.id.tv_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            List<LocalFile> place = placeList.get(position);
            holder.tvPlace.setText(getPlaceName(place.get(0)));
            holder.tvCount.setText(place.size() + "张");
            Glide.with(context).load(place.get(0).getOriginalUri()).centerCrop()
                    .placeholder(R.drawable.detailpic_no).error(R.drawable.error)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ivCover);
            return convertView;
        }

        private class ViewHolder {
            ImageView ivCover;
            TextView tvPlace;
            TextView tvCount;
        }
    }
}
