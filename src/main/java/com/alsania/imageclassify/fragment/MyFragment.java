/*
 * Builds the "mine" screen: it shows the face photo saved at registration, marks the user's own
 * photos as selfies by comparing the registered face feature with every stored face feature, and
 * sends each row tap to another activity or a dialog. In onCreateView, ButterKnife binds the view
 * fields, showAvatar loads the registration photo from external storage with Glide, and
 * getSelfieImg runs the matching only when no image is flagged yet. The dialogs share the builder,
 * dialog, view and button fields set up by initDialogView. The logout dialog clears the stored
 * registration values and the selfie flags before it moves to the registration screen.
 */
package com.alsania.imageclassify.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.activity.AboutUsActivity;
import com.alsania.imageclassify.activity.MyAddressActivity2;
import com.alsania.imageclassify.activity.MyCelebrityDetectListByLocalActivity;
import com.alsania.imageclassify.activity.MyFaceSearchListByFeatureActivity;
import com.alsania.imageclassify.activity.MySelfieByFeatureActivity;
import com.alsania.imageclassify.activity.PhotoAlbumDetailActivity2;
import com.alsania.imageclassify.activity.RegisterLoginActivity;
import com.alsania.imageclassify.activity.SoftwareLicenceActivity;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.ActivityHelper;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.ImageUtils;
import com.alsania.imageclassify.utils.MyStringUtils;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment {
    private String TAG = "MyFragment";

    private String dirName = "alsaniaRecog";
    private String registerFileName = "register_face.jpg";
    public String photoPath;


    //定义退出确认对话框
    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    Unbinder unbinder;
    private List<String> allFaceImgPathList;
    private List<Integer> allFaceImgIdList;

    private Thread faceImgThread;

    private TextView tvTitle;
    private TextView tvContent;
    private Button btnConfirm;
    private Button btnCancel;
    @BindView(R.id.iv_user_head)
    public ImageView ivUserHead;
    @BindView(R.id.btn_quit)
    public Button btnQuit;
    @BindView(R.id.rl_celebrity)
    public RelativeLayout rlCelebrity;
    @BindView(R.id.rl_favourites)
    RelativeLayout rlFavourites;
    @BindView(R.id.rl_search_face)
    RelativeLayout rlSearchFace;
    @BindView(R.id.rl_my_selfie)
    RelativeLayout rlMySelfie;
    @BindView(R.id.rl_address)
    RelativeLayout rlAddress;
    @BindView(R.id.rl_about_us)
    RelativeLayout rlAboutUs;
    @BindView(R.id.rl_version_update)
    RelativeLayout rlVersionUpdate;
    @BindView(R.id.rl_using_terms)
    RelativeLayout rlUsingTerms;

    private List<LocalFile> allFaceImgList = null;
    private String featureRegisterStr;
    private String configPath;
    /**
     * These message codes decide which dialog handler shows: SHOW_NOTICE_DIALOG gives the notice
     * dialog, and any other code gives the update dialog.
     */
    private int SHOW_NOTICE_DIALOG = 1;
    private int SHOW_UPDATE_DIALOG = 2;
    private List<String> faceIdList;


    public MyFragment() {
    }

    @SuppressLint("ValidFragment")
    public MyFragment(Context context) {
        this.context = context;
    }

    private Context context;
    private LocalImageHelper helper;
    /**
     * Holds the registered user's face feature, 128 floats, which getSelfieImg parses from shared
     * preferences before the search.
     */
    float[] featureRegisterF = new float[128];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mineView = inflater.inflate(R.layout.fragment_my, container, false);

        // Binding must come before showAvatar, because showAvatar loads the photo into ivUserHead.
        unbinder = ButterKnife.bind(this, mineView); //关联当前页面

        showAvatar();
        getSelfieImg();

        return mineView;
    }

    /**
     * Matches the registered face against every stored face feature and flags the media id behind
     * each close match as a selfie. It also sets helper, which the logout dialog uses later; since
     * onCreateView always calls this method, helper is set before any dialog can open.
     */
    private void getSelfieImg() {
        helper = LocalImageHelper.getInstance();

        // The matching runs only when this query returns no rows, which is read as no image being
        // flagged yet with the value 1 that updateSelfieImgId writes below. Once any image is
        // flagged, later visits skip the native search.
        List<LocalFile> allSelfieis1List = helper.getAllSelfieList(1);
        if (allSelfieis1List.size() == 0) {
            configPath = getActivity().getFilesDir().getAbsolutePath() + "/alsania/configure";
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_register", Context.MODE_PRIVATE);
            // With no saved registration, the empty default makes the isEmpty check below false,
            // so no matching is done.
            featureRegisterStr = sharedPreferences.getString("face_feature_register", "");

            if (!TextUtils.isEmpty(featureRegisterStr)) {

                // The saved string must contain at least 128 comma-separated numbers. Fewer values
                // throw ArrayIndexOutOfBoundsException, and a value that is not a number throws
                // NumberFormatException.
                String[] featureRegisterStrs = featureRegisterStr.split(",");
                for (int i = 0; i < 128; i++) {
                    featureRegisterF[i] = Float.parseFloat(featureRegisterStrs[i]);
                }

                FaceCompare.nativeInit(configPath, 1);

                List<LocalFile> allFaceFeatureFileList = helper.getAllFaceFeature();
                int faceCount = allFaceFeatureFileList.size();
                // Features are packed into one flat array with 128 slots per face, so face i fills
                // indices i*128 to i*128+127. For example, the third face (i = 2) starts at index
                // 256.
                float[] allFaceFeatures = new float[faceCount * 128];
                int[] ids = new int[faceCount];

                for (int i = 0; i < faceCount; i++) {
                    int id = allFaceFeatureFileList.get(i).getId();
                    ids[i] = id;

                    // The list gives only the ids; each face's feature text is read again by id,
                    // and it must also split into at least 128 floats.
                    LocalFile oneFaceFeatureById = helper.getOneFaceFeatureById(id);

                    String faceFeatureStr = oneFaceFeatureById.getFaceFeature();
                    String[] faceFeatureStrs = faceFeatureStr.split(",");
                    float[] faceFeatureF = new float[128];
                    for (int j = 0; j < 128; j++) {
                        faceFeatureF[j] = Float.parseFloat(faceFeatureStrs[j]);
                        allFaceFeatures[i * 128 + j] = faceFeatureF[j];
                    }

                }
                // The packed features and the ids are passed in the same order, so entry i of each
                // array describes the same face.
                FaceCompare.nativeSearchInit(configPath, allFaceFeatures, ids, faceCount);

                //当前用户的特征值与全部人脸特征比对
                float[] scores = new float[faceCount];
                // The search fills scores by index, so scores[i] is the similarity of the face
                // whose id is ids[i].
                FaceCompare.nativeSearch(featureRegisterF, faceCount, ids, scores);

                List<Integer> allSimilarIdList = new ArrayList<>();

                for (int i = 0; i < faceCount; i++) {

                    // The comparison is strict: a score exactly equal to ExtraKey.standardScore
                    // does not count as a match.
                    if (scores[i] > ExtraKey.standardScore) {
                        allSimilarIdList.add(ids[i]);

                    }
                }

                Log.e(TAG, "allSimilarIdList=" + allSimilarIdList);

                if (allSimilarIdList.size() != 0) {

                    // Each matching face row is looked up again to get its media id, which is then
                    // flagged. An image with several matching faces is flagged once for each of
                    // them, to the same value.
                    for (int i = 0; i < allSimilarIdList.size(); i++) {
                        LocalFile similarFaceFile = helper.getOneFaceFeatureById(allSimilarIdList.get(i));
                        helper.updateSelfieImgId(1, similarFaceFile.getMediaID());
                    }
                }

            }
        }

    }

    private void showAvatar() {
        // Uses the same alsaniaRecog folder at the external storage root that DiscoveryFragment
        // writes camera photos into, with the fixed file name register_face.jpg.
        photoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dirName + File.separator + registerFileName;
        File file = new File(photoPath);
        if (!file.exists()) {
            // A missing file only shows a toast, and the head image keeps whatever the layout
            // sets.
            MyStringUtils.showToast(getActivity(), "注册时的头像图片不存在");
        } else {

            Uri uriFromPath = ImageUtils.getUriFromPath(getActivity(), photoPath);

            Glide.with(getActivity())
                    .load(uriFromPath)
                    .centerCrop()
                    .into(ivUserHead);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings so the view fields are not used after the view is
        // gone.
        unbinder.unbind();
    }

    @DebugLog
    @OnClick({R.id.iv_user_head, R.id.rl_celebrity, R.id.rl_search_face, R.id.rl_my_selfie, R.id.rl_address, R.id.rl_favourites, R.id.rl_about_us, R.id.rl_using_terms, R.id.rl_version_update, R.id.btn_quit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_user_head:
                MyStringUtils.showToast(getActivity(), "我的头像");

                break;
            case R.id.rl_celebrity:  //名人识别

                ActivityHelper.jumpNoFinish(getActivity(), MyCelebrityDetectListByLocalActivity.class);
                break;
            case R.id.rl_search_face:  //以图搜索
                //人脸特征检索
                ActivityHelper.jumpNoFinish(getActivity(), MyFaceSearchListByFeatureActivity.class);
                break;
            case R.id.rl_my_selfie:  //自拍
                ActivityHelper.jumpNoFinish(getActivity(), MySelfieByFeatureActivity.class);
                break;
            case R.id.rl_address:  //地址
                ActivityHelper.jumpNoFinish(getActivity(), MyAddressActivity2.class);
                break;
            case R.id.rl_favourites:  //收藏
                ActivityHelper.jumpWithIntNoFinish(getActivity(), PhotoAlbumDetailActivity2.class, "TYPE", PhotoAlbumDetailActivity2.FavType);
                break;
            case R.id.rl_about_us:  //关于我们
                ActivityHelper.jumpNoFinish(getActivity(), AboutUsActivity.class);
                break;
            case R.id.rl_using_terms:  //软件使用协议
                ActivityHelper.jumpNoFinish(getActivity(), SoftwareLicenceActivity.class);
                break;
            case R.id.rl_version_update:  //版本更新

                // The dialog opens only while the activity is not finishing, because showing a
                // dialog on a finishing activity can fail.
                if (!getActivity().isFinishing()) {
                    showNoticeDialog();
                }

                break;
            case R.id.btn_quit:
                if (!getActivity().isFinishing()) {
                    showDeleteDialog();
                }
                //点击按钮，弹出自定义对话框

                break;
        }
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // Compares the installed versionCode with the "code" field of the JSON response and sends
        // the outcome to handler as a message.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "";
                    try {
                        URL httpUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        // Only an HTTP 200 response is parsed, and the parsed JSON must contain an
                        // integer "code".
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String result = CommonUtils.convertStream2Str(conn.getInputStream());
                            Log.i(TAG, "result:" + result);
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("code");
                            Message message = Message.obtain();

                            if (versionCode == code) {
                                message.what = SHOW_NOTICE_DIALOG;
                            } else {
                                message.what = SHOW_UPDATE_DIALOG;
                            }
                            handler.sendMessage(message);
                        } else {
                            MyStringUtils.showToast(getActivity(), "联网失败，请联网后重试");

                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the dialog that matches the message code on the thread the Handler was created on.
     * Each dialog opens only if the activity is not finishing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == SHOW_NOTICE_DIALOG) {

                if (!getActivity().isFinishing()) {
                    showNoticeDialog();
                }

            } else {

                if (!getActivity().isFinishing()) {
                    showUpdateDialog();
                }
            }
        }
    };


    /**
     * Replaced by every initDialogView call; the show methods look up extra buttons such as
     * btn_cancel in it straight after that call.
     */
    private View dialogView;

    /**
     * 版本更新显示
     */
    private void showNoticeDialog() {
        // The dialog_notice layout must provide the title, content and btn_confirm ids that
        // initDialogView looks up, and here the confirm button only closes the dialog.
        initDialogView(R.layout.dialog_notice, getResources().getString(R.string.version_update), "目前是最新版本!");
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * 版本更新对话框
     */
    private void showUpdateDialog() {
        initDialogView(R.layout.dialog_confirm, getResources().getString(R.string.version_update), "有最新版本，是否更新？");
        // The dialog_confirm layout also has btn_cancel, which initDialogView does not look up, so
        // it is found here.
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadApk();
            }
        });
    }

    private void downloadApk() {

    }

    /**
     * 退出账号对话框
     */
    private void showDeleteDialog() {
        // Logging out clears the saved registration, removes every selfie flag, and then opens the
        // registration screen.
        initDialogView(R.layout.dialog_confirm, "退出账号", "退出当前账号，需要重新注册！");
        btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);

        //取消按钮点击事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //确定按钮点击事件
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用来删除注册的人脸id number
                SharedPreferences sp = getActivity().getSharedPreferences("user_register", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                // Both keys are set to empty strings. getSelfieImg tests face_feature_register
                // with isEmpty, so once this runs, no matching happens until the user registers
                // again.
                edit.putString("face_id_register", "");
                edit.putString("face_feature_register", "");
                // commit writes synchronously, so the values are cleared before the next screen
                // can read them.
                edit.commit();

                //取消自己拍摄的显示
                helper.clearAllSelfie();

                ActivityHelper.jump(getActivity(), RegisterLoginActivity.class);

                dialog.dismiss();
            }
        });
    }

    /**
     * 初始化弹出窗
     */
    private void initDialogView(int dialogType, String title, String content) {
        // Each call creates a new builder, view and dialog and overwrites the shared fields, so
        // dismiss in the click handlers acts on the dialog most recently shown.
        builder = new AlertDialog.Builder(getActivity());
        dialogView = LayoutInflater.from(getActivity()).inflate(dialogType, null);
        tvTitle = dialogView.findViewById(R.id.title);
        tvContent = dialogView.findViewById(R.id.content);
        btnConfirm = dialogView.findViewById(R.id.btn_confirm);

        tvTitle.setText(title);
        tvContent.setText(content);
        // A cancelable dialog can also be closed with the back key or, by the platform default, a
        // touch outside it, without either button being pressed.
        builder.setView(dialogView).setCancelable(true);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
