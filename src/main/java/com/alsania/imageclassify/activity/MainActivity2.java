/*
 * Hosts three tab fragments, album, photo and discovery, switched by a radio group, with the album
 * tab selected on creation. After a re-creation the tab fragments are found again by tag.
 * Otherwise each is created on its first selection and added under a tag. Each switch hides every
 * existing fragment and then shows or adds the chosen one in a single transaction. initAdapter
 * takes LocalImageHelper's update list and folder map and builds a FolderAdapter, which orders
 * folders by ExtraKey.categoryStrs and fills folderNames. processBitmap resizes a bitmap to 299 by
 * 299.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MainActivity2 extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    //输入图像尺寸
    static final int SHORTER_SIDE = 384;
    /**
     * processBitmap stretches each input to a SHORTER_SIDE square and then to a DESIRED_SIDE
     * square, ignoring the aspect ratio.
     */
    static final int DESIRED_SIDE = 299;
    private static final String WARNING = "无对应分类";

    private RadioButton rbtnAlbum;
    private RadioButton rbtnPhoto;
    private RadioButton rbtnDiscovery;
    private RadioGroup radioGroup;

    private AlbumFragment albumFragment;
    private PhotosFragment photosFragment;
    private DiscoveryFragment discoveryFragment;

    private PredictApplication predictContext;
    private LocalImageHelper helper;

    private final String TAG = "MainActivity_2";

    private final int INIT_DONE = 1;
    private static final int NEED_REFRESH = 2;

    /**
     * Labels the helper reports as updated; initAdapter sets this list and getView checks it for
     * each row's add marker.
     */
    ArrayList<String> update_59 = null;
    private FolderAdapter folderAdapter;
    /**
     * Row labels in adapter order, replaced by each FolderAdapter constructor.
     */
    private List<String> folderNames;

    private LinearLayout llHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        predictContext = PredictApplication.getInstance();
        // After a re-creation the fragment manager has restored the tabs' fragments: they are
        // found again by their tags, so bindView shows them instead of adding new ones.
        albumFragment = (AlbumFragment) getSupportFragmentManager().findFragmentByTag("album");
        photosFragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("photo");
        discoveryFragment = (DiscoveryFragment) getSupportFragmentManager().findFragmentByTag("discovery");
        bindView();

        // rbtnAlbum is already checked by bindView at this point, so this click does not uncheck
        // it.
        rbtnAlbum.performClick();

        // initAdapter reads helper, which is assigned only here, after the tab transaction has
        // been committed.
        helper = LocalImageHelper.getInstance();
    }

    private void showAlbum() {

        Log.e("==onCreateView=helper=", "" + helper);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //可能更新也要开线程，这里不确定
                Log.e("Main", "initImage.");
                int resultValue = helper.initImage();
                Log.e("resultValue:", resultValue + "-----------");
                Log.e(TAG, "initImage done");

                if(resultValue == NEED_REFRESH) {
                    helper.updateImage();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(!getIsDestroy()) {
                            initAdapter();
                        }

                    }
                });

            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run after onCreate has set helper. Reads update_59 first because getView checks it,
     * then builds a FolderAdapter whose constructor also replaces folderNames.
     */
    public void initAdapter() {

        update_59 = helper.getUpdate_59();
        for (int i = 0; i < update_59.size(); i++) {
            Log.e(TAG, "Update tag: " + update_59.get(i));
        }

        folderAdapter = new FolderAdapter(this, helper.getFolderMap_59());
    }

    //绑定页面上的控件
    private void bindView() {
        radioGroup = (RadioGroup) findViewById(R.id.rd_group);

        rbtnAlbum = (RadioButton) findViewById(R.id.rbtn_album);
        rbtnPhoto = (RadioButton) findViewById(R.id.rbtn_photo);
        rbtnDiscovery = (RadioButton) findViewById(R.id.rbtn_discovery);

        radioGroup.setOnCheckedChangeListener(this);
        // Dispatches onCheckedChanged with the album id, which adds the AlbumFragment or shows the
        // restored one.
        rbtnAlbum.setChecked(true);

    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // 开启Fragment事务
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hidenAllFragment(transaction);
        // Each tab fragment is created once, added under its tag and later only shown.
        // hidenAllFragment has already queued hides for the others, so after the commit only the
        // chosen fragment is visible.
        switch (checkedId) {
            //点击相册时，判断fragment是否已经被实例化，如果已经被实例化，就直接被显示
            case R.id.rbtn_album:
                // Unchecks every button before the chosen one is checked again, so the group shows
                // one selection.
                setChecked();
                rbtnAlbum.setChecked(true);
                if (albumFragment == null) {
                    albumFragment = new AlbumFragment(MainActivity2.this);
                    transaction.add(R.id.fragment_container, albumFragment, "album");
                } else {
                    transaction.show(albumFragment);
                }
                break;
            case R.id.rbtn_photo:
                setChecked();
                rbtnPhoto.setChecked(true);
                if (photosFragment == null) {
                    photosFragment = new PhotosFragment();
                    transaction.add(R.id.fragment_container, photosFragment, "photo");

                } else {
                    transaction.show(photosFragment);
                }
                break;
            case R.id.rbtn_discovery:
                setChecked();
                rbtnDiscovery.setChecked(true);
                if (discoveryFragment == null) {
                    discoveryFragment = new DiscoveryFragment();
                    transaction.add(R.id.fragment_container, discoveryFragment, "discovery");
                } else {
                    transaction.show(discoveryFragment);
                }
                break;

            default:
                break;
        }
        transaction.commit();
    }

    // 取消所有按钮的选中状态
    private void setChecked() {
        rbtnAlbum.setChecked(false);
        rbtnPhoto.setChecked(false);
        rbtnDiscovery.setChecked(false);
    }


    // 将所有的Fragment都置为隐藏状态
    private void hidenAllFragment(FragmentTransaction transaction) {

        // Each existing fragment is hidden first so two tabs never show at once.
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
            // Keeps only labels found among the first 61 entries of ExtraKey.categoryStrs, in that
            // order. Example: labels at indexes 7 and 0 end up as row 0 for index 0 and row 1 for
            // index 7.
            for (int k = 0; k < 61; k++) {
                if (folders.containsKey(ExtraKey.categoryStrs[k])) {
                    tmpfolders.put(ExtraKey.categoryStrs[k], folders.get(ExtraKey.categoryStrs[k]));
                }
            }
            this.folders = tmpfolders;
            this.context = context;
            // Overwrites the activity field, so folderNames always belongs to the latest adapter.
            folderNames = new ArrayList<>();
            // Memory-only cache, RGB_565 decoding, and width limited to the app's quarter width.
            // detailpic_no covers the loading, failure and empty-URI cases.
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
            // Insertion order of the LinkedHashMap carries over, so position i of folderNames is
            // row i.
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
         * Rows are looked up by position in folderNames, so these two methods return fixed values.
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
            // Views without a holder tag are inflated anew; tagged views reuse their cached
            // children.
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

            // Hidden first so a recycled row does not keep another folder's marker.
            holder.imageAddView.setVisibility(View.GONE);

            if(update_59 != null && update_59.contains(name)) {
                Log.e(TAG, "ADD PIC DISPLAY");
                holder.imageAddView.setVisibility(View.VISIBLE);
            }


            List<LocalFile> files = folders.get(name);
            // Example: a folder with five files reads label(5).
            holder.textView.setText(name + "(" + files.size() + ")");
            if (files.size() > 0) {
                Log.e(TAG, "Image uri " + files.get(0).getThumbnailUri());

                // The first file is the cover. It is loaded from its original URI with its
                // orientation; the thumbnail URI is only logged.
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
     * Returns BaseActivity's isDestroy flag for callbacks that run after background work.
     */
    public boolean getIsDestroy() {
        return isDestroy;
    }

    // 先缩放到384x384，再缩放到299x299
    public static Bitmap processBitmap(Bitmap origin) {
        // Example: a 640x480 bitmap becomes 384x384, then 299x299, with filtering off in both
        // steps.
        int w = SHORTER_SIDE;
        int h = SHORTER_SIDE;
        Bitmap bmp = Bitmap.createScaledBitmap(origin, w, h, false);

        return Bitmap.createScaledBitmap(bmp,DESIRED_SIDE,DESIRED_SIDE,false);
    }
}
