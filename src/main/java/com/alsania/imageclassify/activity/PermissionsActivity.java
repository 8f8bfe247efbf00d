/*
 * Requests the permissions passed in its intent and reports the outcome through its result code.
 * The caller starts it with startActivityForResult. If nothing is missing, onCreate finishes at
 * once with PERMISSIONS_GRANTED. Otherwise the system dialog's answer arrives in
 * onRequestPermissionsResult, which sets the result and finishes.
 */
package com.alsania.imageclassify.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.utils.PermissionsChecker;

/**
 * Asks for the permissions its caller lacks. It returns PERMISSIONS_GRANTED (0) when all are
 * granted and PERMISSIONS_DENIED (1) when any is refused.
 */
public class PermissionsActivity extends AppCompatActivity {

    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    /**
     * This is the only request the screen makes, so onRequestPermissionsResult does not check the
     * code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "com.alsania.imageclassify.permission.extra_permission";

    /**
     * 启动当前权限页面
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        // The varargs array travels as a string-array extra and is read back in onCreate.
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (new PermissionsChecker(this).lacksPermissions(permissions)) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        } else {
            setResult(PERMISSIONS_GRANTED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, which counts as refused.
        int result = grantResults.length == 0 ? PERMISSIONS_DENIED : PERMISSIONS_GRANTED;
        // A single refusal is enough for denied: storage granted but camera refused gives 1.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = PERMISSIONS_DENIED;
            }
        }
        if (result == PERMISSIONS_DENIED) {
            MyStringUtils.showToast(this, "缺少必要权限，应用无法使用");
        }
        // The caller receives this as resultCode in onActivityResult, under its own requestCode.
        setResult(result);
        finish();
    }
}
