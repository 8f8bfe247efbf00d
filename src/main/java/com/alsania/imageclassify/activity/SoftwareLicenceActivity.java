/*
 * Shows the software licence page: it sets the title to the terms string, applies the shared
 * WebView settings from CommonUtils, and loads the bundled HTML file from the app assets; the back
 * icon finishes the activity.
 */
package com.alsania.imageclassify.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsania.imageclassify.R;
import com.alsania.imageclassify.utils.CommonUtils;

/**
 * @Description:软件许可
 */
public class SoftwareLicenceActivity extends BaseActivity {
	private WebView webView;
	private ImageView ivBack;
	private TextView tvTitleLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_software_licence);
		initView();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvTitleLabel = (TextView) findViewById(R.id.tv_title_label);
		webView = (WebView) findViewById(R.id.wv_software_licence);
		tvTitleLabel.setText(R.string.using_terms);
		// Settings are applied before loadUrl so that they are in effect for this page load.
		CommonUtils.setWebviewSetting(SoftwareLicenceActivity.this, webView);
		webView.loadUrl("file:///android_asset/software_licence.html");
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SoftwareLicenceActivity.this.finish();
			}
		});
	}

}
