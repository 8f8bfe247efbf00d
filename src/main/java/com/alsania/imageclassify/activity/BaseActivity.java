package com.alsania.imageclassify.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: the runtime permissions the app needs and whether the screen has been
 * destroyed. Sets no content view, so subclasses may still request window features.
 */
public class BaseActivity extends AppCompatActivity {

    /** Reading the photos, writing pictures and taking face photos. */
    protected static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /** True once onDestroy has run. */
    protected boolean isDestroy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroy = false;
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
