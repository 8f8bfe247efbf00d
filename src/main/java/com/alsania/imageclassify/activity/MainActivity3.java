/*
 * Hosts the four main tabs as fragments in one container, switched by a radio group, and keeps a
 * FaceIndexReceiver registered for the "com.alsania.imageclassify.img20" broadcast from onCreate
 * to onDestroy. Each tab's fragment is created on its first selection and added under a tag. After
 * that it is only hidden and shown, so its state survives tab switches. onCheckedChanged hides
 * every existing fragment in the same transaction before adding or showing the chosen one, so at
 * most one tab is visible.
 */
package com.alsania.imageclassify.activity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.fragment.AlbumFragment;
import com.alsania.imageclassify.fragment.DiscoveryFragment;
import com.alsania.imageclassify.fragment.MyFragment;
import com.alsania.imageclassify.fragment.PhotosFragment;
import com.alsania.imageclassify.service.FaceIndexReceiver;

/**
 * Main screen after login: the album, photos, discovery and my tabs are fragments in
 * fragment_container. While it lives, the faces of newly classified photos are indexed.
 */
public class MainActivity3 extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private RadioButton rbtnAlbum;
    private RadioGroup radioGroup;

    private AlbumFragment albumFragment;
    private PhotosFragment photosFragment;
    private DiscoveryFragment discoveryFragment;
    private MyFragment myFragment;

    /**
     * Held in a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private FaceIndexReceiver faceIndexReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        // Registered before the album tab starts the scan that sends the classified photos.
        faceIndexReceiver = new FaceIndexReceiver();
        registerReceiver(faceIndexReceiver, new IntentFilter("com.alsania.imageclassify.img20"));
        // After a re-creation the fragment manager has restored the tabs' fragments: they are
        // found again by their tags, so bindView shows them instead of adding new ones.
        albumFragment = (AlbumFragment) getSupportFragmentManager().findFragmentByTag("album");
        photosFragment = (PhotosFragment) getSupportFragmentManager().findFragmentByTag("photo");
        discoveryFragment = (DiscoveryFragment) getSupportFragmentManager().findFragmentByTag("discovery");
        myFragment = (MyFragment) getSupportFragmentManager().findFragmentByTag("my");
        bindView();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver in onCreate. Without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(faceIndexReceiver);
        super.onDestroy();
    }

    //绑定页面上的控件
    private void bindView() {
        radioGroup = (RadioGroup) findViewById(R.id.rd_group);

        rbtnAlbum = (RadioButton) findViewById(R.id.rbtn_album);

        // The listener must be in place before the album button is checked; in the other order the
        // container would start empty.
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
        // An id not listed falls to default, which leaves every fragment hidden.
        switch (checkedId) {
            case R.id.rbtn_album:
                if (albumFragment == null) {
                    albumFragment = new AlbumFragment(MainActivity3.this);
                    // The tag must match the findFragmentByTag lookup in onCreate, or a re-created
                    // activity would add a second album fragment on top of the restored one.
                    transaction.add(R.id.fragment_container, albumFragment, "album");
                } else {
                    transaction.show(albumFragment);
                }
                break;
            case R.id.rbtn_photo:
                if (photosFragment == null) {
                    photosFragment = new PhotosFragment();
                    transaction.add(R.id.fragment_container, photosFragment, "photo");
                } else {
                    transaction.show(photosFragment);
                }
                break;
            case R.id.rbtn_discovery:
                if (discoveryFragment == null) {
                    discoveryFragment = new DiscoveryFragment();
                    transaction.add(R.id.fragment_container, discoveryFragment, "discovery");
                } else {
                    transaction.show(discoveryFragment);
                }
                break;
            case R.id.rbtn_my:
                if (myFragment == null) {
                    myFragment = new MyFragment(MainActivity3.this);
                    transaction.add(R.id.fragment_container, myFragment, "my");
                } else {
                    transaction.show(myFragment);
                }
                break;
            default:
                break;
        }
        // The hides and the add or show are applied together in this one commit.
        transaction.commit();
    }

    // 将所有的Fragment都置为隐藏状态
    private void hidenAllFragment(FragmentTransaction transaction) {
        // Tabs never opened have no fragment yet and are skipped.
        if (albumFragment != null) {
            transaction.hide(albumFragment);
        }
        if (photosFragment != null) {
            transaction.hide(photosFragment);
        }
        if (discoveryFragment != null) {
            transaction.hide(discoveryFragment);
        }
        if (myFragment != null) {
            transaction.hide(myFragment);
        }
    }

    /**
     * Exposes BaseActivity's flag, which becomes true once onDestroy has begun.
     */
    public boolean getIsDestroy() {
        return isDestroy;
    }
}
