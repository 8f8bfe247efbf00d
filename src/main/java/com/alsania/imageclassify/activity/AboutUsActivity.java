/*
 * Shows the about screen: a fixed title, the app's label and the installed package's version name,
 * with a back arrow that closes the screen.
 */
package com.alsania.imageclassify.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsania.imageclassify.R;

/**
 * 关于我们：the app's name and the version of the installed package.
 */
public class AboutUsActivity extends BaseActivity {
    private ImageView ivBack;
    private TextView tvTitleLabel;
    private TextView tvAppName;
    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
    }

    private void initView() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitleLabel = (TextView) findViewById(R.id.tv_title_label);
        tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvVersion = (TextView) findViewById(R.id.tv_version);

        tvTitleLabel.setText("关于我们");
        // The name is the manifest label, read through the package manager rather than set as a
        // literal here.
        tvAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        // The lookup asks for this app's own package. If it throws anyway, the stack trace is
        // printed and the version text keeps whatever the layout set.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("版本：" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutUsActivity.this.finish();
            }
        });
    }
}
