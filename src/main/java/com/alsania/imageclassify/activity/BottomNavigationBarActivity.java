/*
 * Hosts a bottom navigation bar with three icon-only tabs and swaps the fragment shown in
 * R.id.sub_content when a tab is selected. onCreate builds the bar, registers the activity as its
 * listener and shows the album fragment first. onTabSelected maps position 0 to the album fragment
 * and position 2 to the discovery fragment. Both fragments are created on first use and kept in
 * fields, so later selections reuse the same instances.
 */
package com.alsania.imageclassify.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.fragment.AlbumFragment;
import com.alsania.imageclassify.fragment.DiscoveryFragment;

/**
 * 底部导航条
 */
public class BottomNavigationBarActivity extends AppCompatActivity implements BottomNavigationBar.OnTabSelectedListener {
    /**
     * Tag for the log line written on each tab selection.
     */
    private String TAG = BottomNavigationBarActivity.class.getSimpleName();
    private TextView textView;
    /**
     * Created by setDefaultFragment and reused by tab 0.
     */
    private AlbumFragment albumFragment;
    /**
     * Created on the first selection of tab 2 and reused afterwards.
     */
    private DiscoveryFragment detailCategoryFragment;
    private BottomNavigationBar bottomNavigationBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_bottom_navigation_bar);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);

        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_DEFAULT);

        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);

        bottomNavigationBar.setBarBackgroundColor(R.color.colorAccent);

        // Items take positions 0, 1 and 2 in the order they are added, and initialise builds the
        // bar from the items added before it.
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.mipmap.ic_launcher, "").setActiveColorResource(R.color.colorPrimary))
                .addItem(new BottomNavigationItem(R.mipmap.set_button, "").setActiveColorResource(R.color.colorPrimary))
                .addItem(new BottomNavigationItem(R.mipmap.ic_launcher_round, "").setActiveColorResource(R.color.colorPrimaryDark))
                .setFirstSelectedPosition(0)
                .initialise();

        bottomNavigationBar.setTabSelectedListener(this);

        // Shows the album fragment so the content matches first selected position 0.
        setDefaultFragment();

    }

    private void setDefaultFragment() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Stored in the field so that a later selection of tab 0 reuses this instance instead of
        // creating another.
        albumFragment = new AlbumFragment(this);
        transaction.replace(R.id.sub_content, albumFragment).commit();
    }

    @Override
    public void onTabSelected(int position) {
        Log.e(TAG,"onTabSelected() called with: position = " + position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Position 1 matches no case, so the transaction commits with no replace and the current
        // fragment stays.
        switch (position) {
            case 0:
                if (albumFragment == null) {
                    albumFragment = new AlbumFragment(this);
                }
                transaction.replace(R.id.sub_content, albumFragment);
                break;
            case 2:
                if (detailCategoryFragment == null) {
                    detailCategoryFragment = new DiscoveryFragment();
                }
                transaction.replace(R.id.sub_content, detailCategoryFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * Leaving a tab needs no action, because the next selection replaces the content.
     */
    @Override
    public void onTabUnselected(int position) {

    }

    /**
     * Selecting the current tab again leaves the shown fragment unchanged.
     */
    @Override
    public void onTabReselected(int position) {

    }
}
