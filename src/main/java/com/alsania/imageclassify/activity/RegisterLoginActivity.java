/*
 * Entry screen that decides whether the user may go on to registration or login. Each button click
 * rereads the stored face id from the "user_register" preferences and checks the agreement flag,
 * which the checkbox keeps up to date. It then checks network connection and availability before
 * moving to UserRegisterActivity or LoginActivity. On login with network state 0, initData
 * compares the number of gallery images with the number of classified images, and showDialogNet
 * asks the user first when the gap is too large. Back presses use isExit and exitHandler, so the
 * app closes only on a second press within two seconds.
 */
package com.alsania.imageclassify.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.utils.NetUtils;
import com.alsania.imageclassify.utils.PermissionsChecker;
import com.alsania.imageclassify.utils.PredictUtils;
import com.alsania.imageclassify.view.GradientTextView;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class RegisterLoginActivity extends BaseActivity implements  View.OnClickListener{
    /**
     * Holds the most recently created instance; it is assigned at the end of onCreate and is null
     * before any instance exists.
     */
    public static RegisterLoginActivity registerLoginActivity=null;
    private String TAG = "RegisterLoginActivity";
    private PermissionsChecker mPermissionsChecker;
    /**
     * Alias for this, so that anonymous listeners and helper calls can pass the activity without
     * qualifying it.
     */
    private RegisterLoginActivity activity = RegisterLoginActivity.this;
    private String dirName = "alsaniaRecog";
    private LocalImageHelper helper;
    /**
     * Filled only by initData, from the MediaStore row count.
     */
    private int allLocalImgCount;
    private int allClassifyImgCount;
    private Bitmap bitmap;
    //选择的图片的路径
    private String photoPath;
    //图片Uri
    private Uri photoUri;
    //选择的图片名
    private String photoName;
    private Bitmap processedImg;

    //是否选择用户协议
    private boolean flag=true;
    private Button btnRegister;
    private Button btnLogin;
    private ProgressDialog progressDialog;
    private CheckBox cbSelect;

    private GradientTextView tvTest;
    private ImageView ivCbSelect;

    //分类中的图片与本地图片的比较差集值D
    private int D_value;

    /**
     * True from the first back press until exitHandler's delayed message clears it 2000 ms later.
     */
    private  boolean isExit = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_login);
        mPermissionsChecker = new PermissionsChecker(this);
        // Missing permissions open PermissionsActivity with request code 0, and onActivityResult
        // closes this screen if they are denied; initView still runs in either case.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionsActivity.startActivityForResult(this,0, PERMISSIONS);
        }
        initView();
        registerLoginActivity = RegisterLoginActivity.this;
    }

    /**
     * Runs the image query only to count its rows, then closes the cursor at once; the
     * newest-first sort order does not affect the count.
     */
    private void initData() {
            helper = LocalImageHelper.getInstance();
            //得到相册的所有照片
            Cursor cursor_img = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    LocalImageHelper.STORE_IMAGES, null, null, MediaStore.Images.Media.DATE_TAKEN+ " DESC");
            allLocalImgCount = cursor_img.getCount();
            cursor_img.close();
            allClassifyImgCount = helper.queryAllClassifyImg();
            D_value =allLocalImgCount-allClassifyImgCount;
    }


    private void initView() {
        progressDialog = new ProgressDialog(this);
        btnRegister = (Button) findViewById(R.id.btn_register);
        btnLogin = (Button) findViewById(R.id.btn_login);
        cbSelect = (CheckBox) findViewById(R.id.cb_select);

        btnRegister.setOnClickListener(this);
        btnLogin.setOnClickListener(this);

        // The click handler reads flag rather than the checkbox, so this listener must keep the
        // two in step.
        cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    flag=true;
                }else {
                    flag=false;
                }
            }
        });

        // Makes the box match flag's initial value of true when the screen opens.
        cbSelect.setChecked(flag);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 matches the request made in onCreate; any other result leaves the screen open.
        if (requestCode == 0 && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
          finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Read on every click, so a registration saved while this screen was in the background is
        // seen without restarting; the empty default means "not registered".
        SharedPreferences sp_register = RegisterLoginActivity.this.getSharedPreferences("user_register", MODE_PRIVATE);
        String face_id_register = sp_register.getString("face_id_register", "");
        switch (v.getId()) {
            case R.id.btn_register:
                Log.e(TAG,"flag3:"+flag);
                if (flag){
                    // A stored face id blocks registering again; login below needs the reverse.
                    if (!TextUtils.isEmpty(face_id_register)) {
                        MyStringUtils.showToast(RegisterLoginActivity.this, "您已经注册过了，请直接登录");
                    } else {
                        // Connection is tested before availability, and each failure gets its own
                        // message.
                        if (NetUtils.isNetworkConnected(RegisterLoginActivity.this)) {
                            if (NetUtils.isNetAvailable(RegisterLoginActivity.this)) {
                                ActivityHelper.jumpNoFinish(RegisterLoginActivity.this, UserRegisterActivity.class);
                            } else {
                                MyStringUtils.showToast(RegisterLoginActivity.this,
                                        "网络不可用");
                            }
                        } else {
                            MyStringUtils.showToast(RegisterLoginActivity.this,
                                    "网络未连接，请连接后再继续操作");
                        }
                    }
                }else {
                    MyStringUtils.showToast(RegisterLoginActivity.this,"请勾选用户协议后再注册");
                }
                break;
            case R.id.btn_login:
                Log.e(TAG,"flag4:"+flag);
                    if (flag){
                        if (TextUtils.isEmpty(face_id_register)) {
                            MyStringUtils.showToast(RegisterLoginActivity.this, "没有注册，请注册后再登录");
                        } else {
                            if (NetUtils.isNetworkConnected(RegisterLoginActivity.this)) {
                                if (NetUtils.isNetAvailable(RegisterLoginActivity.this)) {
                                    // Only state 0 leads to the image-count comparison; every
                                    // other state goes straight to LoginActivity.
                                    switch (NetUtils.getNetWorkStates(RegisterLoginActivity.this)){
                                        case 0:
                                            initData();
                                            if (D_value > ExtraKey.D_VALUE) {
                                                // Avoids showing a dialog on a window that is being
                                                // torn down.
                                                if (!isFinishing()) {
                                                    showDialogNet();
                                                }
                                            } else {
                                                ActivityHelper.jumpNoFinish(activity, LoginActivity.class);
                                            }
                                            break;
                                        default:
                                            ActivityHelper.jumpNoFinish(activity, LoginActivity.class);
                                            break;
                                    }
                                } else {
                                    MyStringUtils.showToast(RegisterLoginActivity.this,
                                            "网络不可用");
                                }
                            } else {
                                MyStringUtils.showToast(RegisterLoginActivity.this,
                                        "网络未连接，请连接后再继续操作");
                            }
                        }
                    }else {
                        MyStringUtils.showToast(RegisterLoginActivity.this,"请勾选用户协议后再登录");
                    }
                    break;
        }

    }

    /**
     * Builds a cancelable confirm dialog from a custom layout. The cancel button is relabelled to
     * open Wi-Fi settings and the confirm button to continue to login. Dismissing it with back or
     * an outside tap navigates nowhere.
     */
    private void showDialogNet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_confirm, null);
        // 添加确认与取消按钮 及点击事件
        final TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
        final TextView tvContent = (TextView) dialogView.findViewById(R.id.content);
        final Button btnConfirm = (Button) dialogView.findViewById(R.id.btn_confirm);
        final Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
        tvTitle.setText(R.string.data_notice);
        tvContent.setText(R.string.date_notice_content);
        btnCancel.setText(R.string.open_wifi);
        btnConfirm.setText(R.string.go_on);
        builder.setView(dialogView).setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Nothing waits for the settings screen to return, so the user must tap login
                // again afterwards.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);

            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.jumpNoFinish(activity, LoginActivity.class);
                dialog.dismiss();

            }
        });
    }
    /**
     * 选择本地的图片显示
     */
    private void showSelectImg() {
        Uri.parse(photoPath);
        // Decodes the image at photoUri as ARGB_8888 and stores both the raw bitmap and the
        // PredictUtils.processBitmap result.
        try {
            Log.e(TAG,"photoUri:"+photoUri);
            InputStream inputStream = getContentResolver().openInputStream(photoUri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig=Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeStream(inputStream,null,options);
            // A failed decode leaves processedImg null instead of keeping an earlier result.
            if (bitmap==null){
                processedImg = null;
            }else {
                Log.e(TAG,"bitmap:"+bitmap);
                processedImg = PredictUtils.processBitmap(bitmap);
                Log.e(TAG,"processedImg:"+processedImg);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, super is skipped and false is returned, so the default back handling does not
        // close the screen and appExit decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           appExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * First press sets isExit, shows a hint and schedules a reset after 2000 ms; a second press
     * while isExit is set finishes and ends the process. Presses at 0 s and 1.5 s exit; at 0 s and
     * 2.5 s the second press just opens a new window.
     */
    private void appExit() {
        if (!isExit) {
            isExit = true;
            MyStringUtils.showToast(RegisterLoginActivity.this, R.string.reback_exit_app);
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }
    /**
     * Created during construction, so it is bound to the thread that builds the activity; its only
     * work is clearing isExit, whatever the message.
     */
    private Handler exitHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;

        }
    };
}
