/*
 * Opens the favourites screen: it binds the grid view from the layout, then loads every favourite
 * image record from LocalImageHelper into favouritesImgsList and logs the list.
 */
package com.alsania.imageclassify.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.db.LocalImageHelper;

import hugo.weaving.DebugLog;

import java.util.List;

public class MyFavouritesActivity extends BaseActivity {
    private LocalImageHelper helper;
    private GridView gridView;
    private List<LocalFile> favouritesImgsList;
    private String TAG = "MyFavouritesActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favourites);
        initView();
        // Runs after initView, so the grid is bound before the data is loaded.
        initData();
    }

    /**
     * Hugo's DebugLog annotation logs calls to this method, with arguments, result and running
     * time, in debug builds.
     */
    @DebugLog
    private void initData() {
        helper = LocalImageHelper.getInstance();
        favouritesImgsList = helper.queryAllFavouritesImg();
        Log.e(TAG, favouritesImgsList.toString());
    }

    private void initView() {

        this.gridView = (GridView) findViewById(R.id.gridView);

    }
}
