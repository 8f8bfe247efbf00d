/*
 * Shows the device's images grouped by category label in a list, and switches fragment tabs with a
 * radio group. On creation a worker thread has LocalImageHelper load its image data, runs an
 * update when initImage returns 2, then posts back to the UI thread to build a FolderAdapter from
 * the helper's folder map and show the list. Each onResume hides the list and repeats the update
 * the same way. The adapter orders folders by ExtraKey.categoryStrs and writes their labels into
 * the activity's folderNames, which the item click listener reads to open PhotoAlbumDetailActivity
 * for the tapped label.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.fragment.AlbumFragment;
import com.alsania.imageclassify.fragment.DiscoveryFragment;
import com.alsania.imageclassify.fragment.PhotosFragment;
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

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    //输入图像尺寸
    static final int SHORTER_SIDE = 384;
    /**
     * Target sizes for processBitmap: every input is stretched to a SHORTER_SIDE square, then to a
     * DESIRED_SIDE square, so the aspect ratio is not kept.
     */
    static final int DESIRED_SIDE = 299;
    private static final String WARNING = "无对应分类";

    private RadioButton rbtnPhotoAlbum;
    private RadioButton rbtnCamera;
    private RadioButton rbtnDetailCategory;
    private RadioGroup radioGroup;

    private AlbumFragment albumFragment;
    private PhotosFragment photosFragment;
    private DiscoveryFragment discoveryFragment;
    private DiscoveryFragment detailCategoryFragment;

    private ListView albumListView;
    private FolderAdapter folderAdapter;
    /**
     * Folder labels in row order. Each FolderAdapter rebuilds this list, and the item click
     * listener reads it to turn a position into a label.
     */
    private List<String> folderNames;

    private PredictApplication predictContext;
    /**
     * Shared LocalImageHelper instance. Its folder map and update list feed every FolderAdapter,
     * and in this class its initImage and updateImage calls are made only from worker threads.
     */
    private LocalImageHelper helper;

    private final String TAG = "MainActivity";

    private final int INIT_DONE = 1;
    /**
     * initImage result that asks for an immediate updateImage before the list is built.
     */
    private final int NEED_REFRESH = 2;

    /**
     * Labels the helper reports as updated; getView shows the add marker on rows whose label is in
     * this list.
     */
    ArrayList<String> update_59 = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        predictContext = PredictApplication.getInstance();
        // After a re-creation the fragment manager has restored the tabs' fragments: they are
        // found again by their tags, so the tabs hide and show them instead of adding new ones.
        photosFragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("photo");
        discoveryFragment = (DiscoveryFragment) getSupportFragmentManager().findFragmentByTag("discovery");
        bindView();

        helper = LocalImageHelper.getInstance();

        // Runs after bindView because the click listener it installs needs albumListView, and
        // after helper is set because the worker thread reads it.
        showAlbum();

    }

    private void showAlbum(){

        Log.e("==onCreateView=helper=", "" + helper);

        // initImage and updateImage run off the UI thread; the list is touched again only inside
        // the runOnUiThread block below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //可能更新也要开线程，这里不确定
                Log.e("Main", "initImage.");
                int resultValue = helper.initImage();
                Log.e("resultValue:", resultValue + "-----------");
                Log.e(TAG, "initImage done");

                // Example: initImage returns 2, so updateImage runs before the adapter is built;
                // any other value goes straight to the UI step.
                if(resultValue == NEED_REFRESH) {
                    helper.updateImage();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The activity may have been destroyed while the worker ran; the flag from
                        // BaseActivity keeps the callback from touching its views then.
                        if(!getIsDestroy()) {
                            initAdapter();

                            albumListView.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }
        }).start();

        // A position maps to a label through folderNames, which matches the adapter's row order
        // because both come from the same FolderAdapter constructor.
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Intent i = new Intent(MainActivity.this, PhotoAlbumDetailActivity.class);
                Log.e("folderNames", "" + folderNames);
                i.putExtra("LABEL", folderNames.get(pos));
                i.putExtra("TYPE", 1);
                // With this flag, a result request aimed at this activity is passed on to
                // PhotoAlbumDetailActivity.
                i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                MainActivity.this.startActivity(i);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hidden while the refresh runs and shown again only once the new adapter is set.
        albumListView.setVisibility(View.GONE);
        Log.e(TAG, "onResume()");

        // Emptied before the refresh so old add markers are dropped; initAdapter then takes the
        // helper's current list.
        if(update_59!=null)
            update_59.clear();

        // onResume also runs right after onCreate, so this update can run alongside the thread
        // that showAlbum started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "onResume updateImage");
                //开始更新;

                helper.updateImage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //RefreshDone

                        if(!getIsDestroy()) {
                            // Drops the old row views before the fresh adapter is set.
                            albumListView.removeAllViewsInLayout();
                            Log.e(TAG, "remove all listview");

                            initAdapter();
                            albumListView.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        }).start();



    }

    /**
     * Must run on the UI thread because it touches the ListView. Each call builds the adapter
     * anew, so folders that an update added show too, along with the new update_59 markers.
     */
    public void initAdapter() {

        // Read before the adapter is built because getView checks it for each row.
        update_59 = helper.getUpdate_59();
        for (int i = 0; i < update_59.size(); i++) {
            Log.e(TAG, "Update tag: " + update_59.get(i));
        }

        folderAdapter = new FolderAdapter(this, helper.getFolderMap_59());
        albumListView.setAdapter(folderAdapter);
    }

    //绑定页面上的控件
    private void bindView() {
        radioGroup = (RadioGroup) findViewById(R.id.rd_group);

        rbtnPhotoAlbum = (RadioButton) findViewById(R.id.rbtn_photo_album);
        rbtnCamera = (RadioButton) findViewById(R.id.rbtn_camera);
        rbtnDetailCategory = (RadioButton) findViewById(R.id.rbtn_detail_category);

        albumListView = (ListView) findViewById(R.id.result_list);

        radioGroup.setOnCheckedChangeListener(this);
        // Checking the album button dispatches onCheckedChanged. That id has no case there, so the
        // transaction only hides the tab fragments that exist.
        rbtnPhotoAlbum.setChecked(true);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // 开启Fragment事务
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hidenAllFragment(transaction);
        // Only the camera and detail-category tabs add fragments here. Each is added once under
        // its tag and afterwards only shown.
        switch (checkedId) {
            case R.id.rbtn_detail_category:
                // Clears all three buttons before the chosen one is checked again, so only one
                // shows as checked.
                setChecked();
                rbtnDetailCategory.setChecked(true);
                if (discoveryFragment == null) {
                    discoveryFragment = new DiscoveryFragment();
                    transaction.add(R.id.fragment_container, discoveryFragment, "discovery");
                } else {
                    transaction.show(discoveryFragment);
                }
                break;
            //点击相机按钮时，先判断我的fragment是否已经被实例化，如果已经被实例化，就直接被显示
            case R.id.rbtn_camera:
                setChecked();
                rbtnCamera.setChecked(true);
                if (photosFragment == null) {
                    photosFragment = new PhotosFragment();
                    transaction.add(R.id.fragment_container, photosFragment, "photo");

                } else {
                    transaction.show(photosFragment);
                }
                break;
            default:
                break;
        }
        transaction.commit();
    }

    // 取消所有按钮的选中状态
    private void setChecked() {
        rbtnPhotoAlbum.setChecked(false);
        rbtnCamera.setChecked(false);
        rbtnDetailCategory.setChecked(false);
    }


    // 将所有的Fragment都置为隐藏状态
    private void hidenAllFragment(FragmentTransaction transaction) {

        if (albumFragment != null) {
            transaction.hide(albumFragment);
        }
        if (photosFragment != null) {
            transaction.hide(photosFragment);
        }
        if (discoveryFragment != null) {
            transaction.hide(discoveryFragment);
        }

    }

    /**
     * Inner class so it can replace the activity's folderNames and read update_59 and TAG.
     */
    public class FolderAdapter extends BaseAdapter {

        Map<String, List<LocalFile>> folders;
        Context context;
        DisplayImageOptions options;

        FolderAdapter(Context context, Map<String, List<LocalFile>> folders) {
            //示例图像的label是按照某种顺序固定的，label数量现在是61
            Map<String, List<LocalFile>> tmpfolders = new LinkedHashMap<>();
            // Only the first 61 entries of ExtraKey.categoryStrs are checked, in array order, and
            // a folder whose label is not among them is dropped. Example: if folders holds the
            // labels at indexes 5 and 2, the rows come out as index 2, then index 5.
            for (int k = 0; k < 61; k++) {
                if (folders.containsKey(ExtraKey.categoryStrs[k])) {
                    tmpfolders.put(ExtraKey.categoryStrs[k], folders.get(ExtraKey.categoryStrs[k]));
                }
            }
            this.folders = tmpfolders;
            this.context = context;
            // Replaces the activity's list, so the click listener sees the labels of the latest
            // adapter.
            folderNames = new ArrayList<>();
            // Thumbnails are cached in memory only, decoded as RGB_565 and sized to the app's
            // quarter width. detailpic_no is shown while loading, on failure and for an empty URI.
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
            // LinkedHashMap iterates in insertion order, so folderNames follows the categoryStrs
            // order and entry i is row i.
            Iterator<Map.Entry<String, List<LocalFile>>> iter = tmpfolders.entrySet().iterator();
            Map.Entry<String, List<LocalFile>> entry;
            while (iter.hasNext()) {
                entry = iter.next();
                String key = entry.getKey();
                folderNames.add(key);
            }
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        /**
         * Rows are looked up through folderNames, not through getItem or getItemId.
         */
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

            Log.e(TAG, "GetView called.");

            ViewHolder holder = null;
            // A recycled view without a holder tag is inflated anew; otherwise its cached child
            // views are reused.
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
            Log.e(TAG, "Get View name: " + name);

            // Reset first because a recycled row may still show the marker left by another folder.
            holder.imageAddView.setVisibility(View.GONE);

            if(update_59 != null && update_59.contains(name)) {
                Log.e(TAG, "ADD PIC DISPLAY");
                holder.imageAddView.setVisibility(View.VISIBLE);
            }


            List<LocalFile> files = folders.get(name);
            // Example: a folder with three files reads label(3).
            holder.textView.setText(name + "(" + files.size() + ")");
            if (files.size() > 0) {
                Log.e(TAG, "Image uri " + files.get(0).getThumbnailUri());

                // The cover is the folder's first file, loaded from its original URI together with
                // that file's orientation; the thumbnail URI is only logged.
                ImageLoader.getInstance().displayImage(files.get(0).getOriginalUri(), new ImageViewAware(holder.imageView), options, null, null,files.get(0).getOrientation());
            }

            return view;
        }

        private class ViewHolder {
            ImageView imageView;
            ImageView imageAddView;
            TextView textView;
        }
    }



    /**
     * Exposes BaseActivity's isDestroy flag so the worker threads' UI callbacks can check it.
     */
    public boolean getIsDestroy() {
        return isDestroy;
    }

    // 先缩放到384x384，再缩放到299x299
    public static Bitmap processBitmap(Bitmap origin) {
        // Example: a 1000x600 bitmap becomes 384x384, then 299x299. Filtering is off in both
        // steps.
        int w = SHORTER_SIDE;
        int h = SHORTER_SIDE;
        Bitmap bmp = Bitmap.createScaledBitmap(origin, w, h, false);

        return Bitmap.createScaledBitmap(bmp,DESIRED_SIDE,DESIRED_SIDE,false);
    }
}
