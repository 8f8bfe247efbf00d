/*
 * Static helpers that start another activity by explicit class from a given activity, optionally
 * carrying one string, one int or a whole Bundle as extras. Most variants come in pairs: one calls
 * finish on the calling activity right after starting, so it leaves the back stack, and one keeps
 * it. The result variants use startActivityForResult, so the caller's onActivityResult receives
 * the code passed, or 0.
 */
package com.alsania.imageclassify.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 跳转辅助类
 */
public class ActivityHelper
{

    /**
     * 直接跳转
     */
    public static void jump(Activity activity, Class target)
    {
        Intent intent = new Intent();
        intent.setClass(activity, target);
        activity.startActivity(intent);
        // finish runs after startActivity, so the target is already launched when this screen is
        // removed; back from the target will not return here.
        activity.finish();
    }

    /**
     * 直接跳转，不finish掉本页
     */
    public static void jumpNoFinish(Activity activity, Class target)
    {
        Intent intent = new Intent();
        intent.setClass(activity, target);
        activity.startActivity(intent);

    }

    /**
     * 结果跳转，请求码为0
     */
    public static void jumpForResult(Activity activity, Class target)
    {
        Intent intent = new Intent();
        intent.setClass(activity, target);
        // Every launch through this overload uses request code 0, so onActivityResult cannot tell
        // such launches apart by code.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 结果跳转
     */
    public static void jumpForResult(Activity activity, Class target, int code)
    {
        Intent intent = new Intent();
        intent.setClass(activity, target);
        activity.startActivityForResult(intent, code);
    }

    /**
     * 跳转,传字符串,跳完finish
     */
    public static void jumpWithStr(Activity activity, Class target, String name, String value)
    {
        Intent intent = new Intent(activity,target);
        // The single name and value pair is wrapped in a Bundle and merged into the intent extras,
        // so the target reads it with getStringExtra(name) or getExtras().getString(name).
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * 跳转,传字符串,跳完不finish
     */
    public static void jumpWithStrNoFinish(Activity activity, Class target, String name, String value)
    {
        Intent intent = new Intent(activity,target);
        Bundle bundle = new Bundle();
        bundle.putString(name, value);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    /**
     * 跳转,传bundle,跳完finish
     */
    public static void jumpWithBundle(Activity activity, Class target, Bundle bundle)
    {
        Intent intent = new Intent(activity,target);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * 跳转,传bundle,跳完不finish
     */
    public static void jumpWithBundleNoFinish(Activity activity, Class target, Bundle bundle)
    {
        Intent intent = new Intent(activity,target);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }


    /**
     * 跳转,传Int,跳完finish
     */
    public static void jumpWithInt(Activity activity, Class target, String name, int value)
    {
        Intent intent = new Intent(activity,target);
        Bundle bundle = new Bundle();
        // Stored as an int, so the target must read it with getIntExtra or getInt; reading it as
        // another type returns the default.
        bundle.putInt(name, value);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * 跳转,传int,跳完不finish
     */
    public static void jumpWithIntNoFinish(Activity activity, Class target, String name, int value)
    {
        Intent intent = new Intent(activity,target);
        Bundle bundle = new Bundle();
        bundle.putInt(name, value);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

}
