/*
 * Refreshes the local image store on the IntentService worker thread, then asks the album screen
 * to redraw. A caller hands over the activity, folder adapter, folder names and selected position
 * through setServiceParams before the intent is handled. Without them the update still runs, but
 * no redraw is posted. onHandleIntent empties the helper's update list, calls updateImage and
 * posts notifyDataSetChanged to the UI thread while the activity is alive. The static instance
 * exposes the running service, and a bound client reads msgWhat back through MyBinder.getMsg.
 */
package com.alsania.imageclassify.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.MainActivity3;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.fragment.AlbumFragment;

import java.util.ArrayList;
import java.util.List;

public class MyUpdateService extends IntentService {

    private String TAG = "MyUpdateService";

    private LocalImageHelper helper;

    private MainActivity3 mainActivity3;
    private AlbumFragment.FolderAdapter folderAdapter;
    private List<String> folderNames;
    /**
     * Fetched from the helper once in onCreate and emptied at the start of each handled intent;
     * the null check there covers a helper that returned no list.
     */
    private ArrayList<String> update_59 = null;
    /**
     * Index into folderNames read in onHandleIntent; it must lie within that list's range or get
     * throws.
     */
    private int folderPosition = 0;
    /**
     * Written on the worker thread and read through binder calls on other threads, hence volatile;
     * it is 0 until a redraw has been posted, then 2.
     */
    private volatile int msgWhat;

    private MyBinder myBinder = new MyBinder();
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static MyUpdateService instance;

    public MyUpdateService() {
        super("someName");
    }

    public MyUpdateService(String name) {
        super(name);
    }

    /**
     * The running service, or null while none runs.
     */
    public static MyUpdateService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        helper = LocalImageHelper.getInstance();
        update_59 = helper.getUpdate_59();
        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public void setServiceParams(MainActivity3 mainActivity3, AlbumFragment.FolderAdapter folderAdapter, List<String> folderNames, int folderPosition) {
        this.mainActivity3 = mainActivity3;
        this.folderAdapter = folderAdapter;
        this.folderNames = folderNames;
        this.folderPosition = folderPosition;
    }

    /**
     * Splits count at the first "/" into progress and maximum, e.g. "3/10" gives progress 3 of max
     * 10, and shows them as a determinate bar in a foreground notification with the given id. A
     * count without "/" makes substring throw, and non-numeric parts make parseInt throw
     * NumberFormatException.
     */
    public void showProgressToNotify(String count, int id, int position) {
        int mProgress = 0;
        int mMax = 0;
        // count的格式 “10/100” 或者 任务清单的 “1/10”
        String left = count.substring(0, count.indexOf("/"));
        String right = count.substring(count.indexOf("/") + 1);
        mProgress = Integer.parseInt(left);
        mMax = Integer.parseInt(right);
        Log.i("AlbumFragment", "count=" + count + ",current=" + mProgress + ",total=" + mMax);
        // From Android 8.1 on, startForeground refuses (and the app crashes on) a notification
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists with the same values changes nothing, so this
            // can run on every progress update.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("progress", "处理进度", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(PredictApplication.getInstance(), "progress");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(PredictApplication.getInstance().getResources(), R.mipmap.ic_launcher));
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setAutoCancel(true);
        builder.setOngoing(true);
        builder.setShowWhen(true);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        if (position == 1) {
            builder.setContentTitle("处理进度：" + count);
        } else {
            builder.setContentTitle("处理进度：" + count);
        }
        builder.setProgress(mMax, mProgress, false);
        Notification notification = builder.build();
        // Calling startForeground again with the same id replaces the shown notification, which is
        // how successive counts update one bar.
        startForeground(id, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // IntentService queues the intent for onHandleIntent here.
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT has the system restart the service and resend the last intent if
        // the process is killed before handling finishes.
        return Service.START_REDELIVER_INTENT;
    }


    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (update_59 != null) {
            update_59.clear();
        }
        Log.e(TAG, "onHandleIntent");
        helper.updateImage();

        // Stops after the update when no activity was passed in or it is finishing or destroyed,
        // so no UI work is posted to a dead screen.
        if (mainActivity3 == null || mainActivity3.isFinishing() || mainActivity3.isDestroyed()) {
            return;
        }
        if (!mainActivity3.getIsDestroy()) {
            Log.e(TAG, "remove all listview");
            if (folderAdapter != null) {
                // notifyDataSetChanged must run on the UI thread, so it is posted there from the
                // worker thread.
                mainActivity3.runOnUiThread(folderAdapter::notifyDataSetChanged);
                msgWhat = 2;
            }
        }
        // When the helper has no file list for the selected folder, the adapter is asked to redraw
        // once more.
        if (folderNames != null) {
            Log.e(TAG, "onResume,folderNames.get(folderPosition)=" + folderNames.get(folderPosition));
            List<LocalFile> labelFileList = helper.getLocalFileList_59(folderNames.get(folderPosition));
            if (labelFileList == null) {
                mainActivity3.runOnUiThread(folderAdapter::notifyDataSetChanged);
            }
        }
    }


    /**
     * Returned from onBind so clients can poll msgWhat of this service instance.
     */
    public class MyBinder extends Binder {
        public int getMsg() {
            return msgWhat;
        }
    }
}
