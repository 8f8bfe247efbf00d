package com.alsania.imageclassify.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.MainActivity3;
import com.alsania.imageclassify.activity.MultiLabelSearchActivity3;
import com.alsania.imageclassify.activity.PhotoAlbumDetailActivity2;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.service.MyUpdateService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Album tab: one row per category folder. The first view scans the photos off the main thread;
 * each later return into view has MyUpdateService classify the new photos, and its progress
 * broadcasts become the service's notification.
 */
public class AlbumFragment extends Fragment {

    private final String TAG = "AlbumFragment";
    /**
     * initImage result that calls for an extra updateImage before the folders are read.
     */
    private static final int NEED_REFRESH = 2;
    /**
     * Id of the service's progress notification.
     */
    private static final int NOTIFY_ID = 1;

    private Context context;
    private LocalImageHelper helper;
    private ListView lvAlbum;
    private FolderAdapter folderAdapter;
    private List<String> folderNames;
    /**
     * Row last tapped; MyUpdateService reads that folder after an update.
     */
    private int folderPosition = 0;
    ArrayList<String> update_59 = null;

    public AlbumFragment() {
    }

    /**
     * Lint is suppressed. The context set here is lost whenever the system re-creates the
     * fragment.
     */
    @SuppressLint("ValidFragment")
    public AlbumFragment(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = LocalImageHelper.getInstance();
        getActivity().registerReceiver(progressReceiver, new IntentFilter("com.alsania.imageclassify.progress"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        lvAlbum = (ListView) view.findViewById(R.id.lv_album);
        lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                folderPosition = pos;
                Intent i = new Intent(getActivity(), PhotoAlbumDetailActivity2.class);
                i.putExtra("LABEL", folderNames.get(pos));
                i.putExtra("TYPE", 1);
                startActivity(i);
            }
        });
        view.findViewById(R.id.rl_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MultiLabelSearchActivity3.class));
            }
        });
        showAlbum();
        return view;
    }

    /**
     * Loads the image index off the main thread, then builds the adapter on the UI thread unless
     * the fragment has left its activity meanwhile.
     */
    private void showAlbum() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int resultValue = helper.initImage();
                Log.e(TAG, "initImage done:" + resultValue);
                if (resultValue == NEED_REFRESH) {
                    helper.updateImage();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            initAdapter();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Must run on the UI thread because it sets the list's adapter.
     */
    public void initAdapter() {
        update_59 = helper.getUpdate_59();
        folderAdapter = new FolderAdapter(getActivity(), helper.getFolderMap_59());
        lvAlbum.setAdapter(folderAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            updateAlbum();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateAlbum();
        }
    }

    /**
     * Back in view after the first scan: binds MyUpdateService so that the running instance gets
     * this list before it is started to classify the new photos.
     */
    private void updateAlbum() {
        if (folderAdapter == null) {
            return;
        }
        getActivity().bindService(new Intent(getActivity(), MyUpdateService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binding has created the service, so the running instance takes the list before
            // it is started. It is null only where binding creates no service.
            MyUpdateService updateService = MyUpdateService.getInstance();
            if (updateService != null) {
                MainActivity3 mainActivity3 = getActivity() instanceof MainActivity3 ? (MainActivity3) getActivity() : null;
                updateService.setServiceParams(mainActivity3, folderAdapter, folderNames, folderPosition);
                getActivity().startService(new Intent(getActivity(), MyUpdateService.class));
            }
            // Once started, the service outlives the binding and stops itself when done.
            getActivity().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Shows the "i/n" progress of the photo scan as the running service's notification.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyUpdateService updateService = MyUpdateService.getInstance();
            if (updateService != null) {
                updateService.showProgressToNotify(intent.getStringExtra("progress"), NOTIFY_ID, 1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(progressReceiver);
    }

    /**
     * One row per category folder, ordered by ExtraKey.categoryStrs rather than by the helper's
     * map order.
     */
    public class FolderAdapter extends BaseAdapter {

        Map<String, List<LocalFile>> folders;
        Context context;
        DisplayImageOptions options;

        FolderAdapter(Context context, Map<String, List<LocalFile>> folders) {
            //示例图像的label是按照某种顺序固定的，label数量现在是61
            Map<String, List<LocalFile>> tmpfolders = new LinkedHashMap<>();
            for (int k = 0; k < 61; k++) {
                if (folders.containsKey(ExtraKey.categoryStrs[k])) {
                    tmpfolders.put(ExtraKey.categoryStrs[k], folders.get(ExtraKey.categoryStrs[k]));
                }
            }
            this.folders = tmpfolders;
            this.context = context;
            // Rebuilt here so index i in getView and in the click listener matches row i.
            folderNames = new ArrayList<>();
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageForEmptyUri(R.drawable.detailpic_no)
                    .showImageOnFail(R.drawable.detailpic_no)
                    .showImageOnLoading(R.drawable.detailpic_no)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .setImageSize(new ImageSize(((PredictApplication) context.getApplicationContext()).getQuarterWidth(), 0))
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
            Iterator<Map.Entry<String, List<LocalFile>>> iter = tmpfolders.entrySet().iterator();
            while (iter.hasNext()) {
                folderNames.add(iter.next().getKey());
            }
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null || view.getTag() == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_resultfolder, null);
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                holder.textView = (TextView) view.findViewById(R.id.tv_album_name);
                holder.imageAddView = (ImageView) view.findViewById(R.id.ImageAddView);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String name = folderNames.get(i);

            // Recycled rows may carry the marker from another folder, so it is reset first.
            holder.imageAddView.setVisibility(View.GONE);
            if (update_59 != null && update_59.contains(name)) {
                holder.imageAddView.setVisibility(View.VISIBLE);
            }

            List<LocalFile> files = folders.get(name);
            holder.textView.setText(name + "(" + files.size() + ")");
            if (files.size() > 0) {
                // The first file is the cover, shown upright with its orientation.
                ImageLoader.getInstance().displayImage(files.get(0).getOriginalUri(), new ImageViewAware(holder.imageView), options, null, null, files.get(0).getOrientation());
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageView imageAddView;
            TextView textView;
        }
    }
}
