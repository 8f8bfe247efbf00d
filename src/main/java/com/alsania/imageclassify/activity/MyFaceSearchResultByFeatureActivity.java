/*
 * Finds which stored faces look like one chosen face and shows them. The chosen face's 128-value
 * feature vector comes from the launching intent as a comma-separated string, or is looked up in
 * LocalImageHelper by face id when the source code is 1 or 2. initDate parses every stored feature
 * into one flat float array, runs FaceCompare's native search, and keeps faces scoring above
 * ExtraKey.standardScore. The matches fill a thumbnail grid, and tapping one opens a full-screen
 * pager over the same list. The back icon returns from the pager to the grid.
 */
package com.alsania.imageclassify.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;

import java.util.ArrayList;
import java.util.List;

public class MyFaceSearchResultByFeatureActivity extends BaseActivity
		implements View.OnClickListener, MatrixImageView.OnSingleTapListener {

	private View decorView;
	private TextView labelTitle, tvCountView;
	private ImageView ivBackAlbum, ivFace, ivBack;
	private RelativeLayout rlHeader, rlAlbumTitleBar;
	private LinearLayout llFaceItem;
	private FrameLayout pageContainer;
	private AlbumViewPager viewPager;
	private GridView gridView;
	private String TAG = "MyFaceSeahResByFeaActivity";
	private MyFaceSearchResultByFeatureActivity activity = this;

	/**
	 * Only one of selectFaceCountId and selectFaceFeatureStr is read from the intent; for sources
	 * 1 and 2 the feature string is filled in later from the database.
	 */
	private String selectImgUriStr, selectFaceCountId, selectFaceFeatureStr;
	/**
	 * selectIndex holds the position last opened in the grid or pager, as set by getImgUriStr.
	 */
	private int imgFromPosition, selectIndex;
	private AlbumViewPager.LocalViewPagerAdapter viewPagerAdapter;
	private MySearchResultAdapter adapter;
	/**
	 * Shared by the grid adapter and the pager adapter, so both show the same matches in the same
	 * order.
	 */
	private List<LocalFile> similarFaceList = new ArrayList<>();
	private LocalImageHelper helper;
	private String configPath;
	private float fscore;
	/**
	 * Query vector; its length of 128 matches the per-face stride used in the flat array handed to
	 * the native search.
	 */
	float[] selectFaceFeatureF = new float[128];
	/**
	 * The uri and media id of the match at selectIndex, refreshed whenever the grid or pager
	 * changes position.
	 */
	private String similarImgUri;
	private int similarImgId;
	private LocalFile similarLocalFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_face_search_result);
		initView();
		// Must follow initView, because initDate reads imgFromPosition and the id or feature
		// string that initView takes from the intent.
		initDate();
		// Kept so onSingleTap can change the system UI visibility flags.
		decorView = getWindow().getDecorView();
	}

	private void initView() {
		ivBackAlbum = (ImageView) findViewById(R.id.iv_back_album);
		labelTitle = (TextView) findViewById(R.id.label_title);
		ivFace = (ImageView) findViewById(R.id.iv_face);
		gridView = (GridView) findViewById(R.id.grid_view);
		pageContainer = (FrameLayout) findViewById(R.id.pagerview);
		viewPager = (AlbumViewPager) findViewById(R.id.album_viewpager);
		rlHeader = (RelativeLayout) findViewById(R.id.rl_header);
		rlAlbumTitleBar = (RelativeLayout) findViewById(R.id.rl_album_title_bar);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tvCountView = (TextView) findViewById(R.id.tv_title_label);
		llFaceItem = (LinearLayout) findViewById(R.id.ll_face_item);

		labelTitle.setText("搜图结果");
		Bundle bundle = getIntent().getExtras();
		imgFromPosition = bundle.getInt("my_face_searth_select_img_from");
		selectImgUriStr = bundle.getString("select_img_uri_str");
		// Sources 1 and 2 pass a stored face id; any other value passes the feature string itself.
		if (imgFromPosition == 1 || imgFromPosition == 2) {
			selectFaceCountId = bundle.getString("face_count_id");

		} else {
			selectFaceFeatureStr = bundle.getString("face_feature_str");
		}
		Log.e(TAG, "selectImgUriStr:" + selectImgUriStr + ",selectFaceCountId:" + selectFaceCountId + ",selectFaceFeatureStr=" + selectFaceFeatureStr);
		// Shows the queried image at the top, centre-cropped, with a half-size thumbnail loaded
		// first and the source image cached on disk.
		Glide.with(activity).load(selectImgUriStr).centerCrop()
				.placeholder(R.drawable.detailpic_no).error(R.drawable.error)
				.thumbnail(0.5f)
				.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivFace);

		ivBack.setOnClickListener(this);
		ivBackAlbum.setOnClickListener(this);
		viewPager.setOnSingleTapListener(this);
		viewPager.addOnPageChangeListener(pageChangeListener);

	}

	private void initDate() {
		// The same configuration directory is passed to both native init calls below.
		configPath = getFilesDir().getAbsolutePath() + "/alsania/configure";
		helper = LocalImageHelper.getInstance();
		if (imgFromPosition == 1 || imgFromPosition == 2) {
			// Fills the feature string from the stored record for that face id.
			LocalFile localFile = helper.getOneFaceFeature(selectFaceCountId);
			selectFaceFeatureStr = localFile.getFaceFeature();
		}

		// The string must hold at least 128 comma-separated numbers: extras are ignored, fewer
		// throw ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		String[] selectfeatureStrS = selectFaceFeatureStr.split(",");
		for (int i = 0; i < 128; i++) {
			selectFaceFeatureF[i] = Float.parseFloat(selectfeatureStrS[i]);
		}
		// Initialises the native comparer from the configuration directory before the search index
		// is built.
		FaceCompare.nativeInit(configPath, 1);

		List<LocalFile> allFaceFeatureFileList = helper.getAllFaceFeature();
		int faceCount = allFaceFeatureFileList.size();
		// Flat layout: face i fills indices i*128 to i*128+127, so the third face (i = 2) fills
		// 256 to 383.
		float[] allFaceFeatures = new float[faceCount * 128];
		int[] ids = new int[faceCount];
		for (int i = 0; i < faceCount; i++) {
			ids[i] = allFaceFeatureFileList.get(i).getId();
			LocalFile oneFaceFeatureById = helper.getOneFaceFeatureById(ids[i]);
			String faceFeatureStr = oneFaceFeatureById.getFaceFeature();
			String[] faceFeatureStrs = faceFeatureStr.split(",");
			float[] faceFeatureF = new float[128];
			for (int j = 0; j < 128; j++) {
				faceFeatureF[j] = Float.parseFloat(faceFeatureStrs[j]);
				allFaceFeatures[(i * 128) + j] = faceFeatureF[j];
			}
		}

		// Builds the native index over every stored vector, with ids[i] labelling the vector at
		// offset i*128.
		FaceCompare.nativeSearchInit(configPath, allFaceFeatures, ids, faceCount);

		float[] scores = new float[faceCount];
		// After this call, scores[i] is read as the similarity of the face with ids[i].
		FaceCompare.nativeSearch(selectFaceFeatureF, faceCount, ids, scores);

		List<Integer> allSimilarIdList = new ArrayList<>();
		for (int i = 0; i < faceCount; i++) {
			// The comparison is strict, so a score equal to the threshold is dropped. The query
			// face itself is not excluded if it is stored.
			if (scores[i] > ExtraKey.standardScore) {
				allSimilarIdList.add(ids[i]);
			}
		}
		Log.e(TAG, "allSimilarIdList=" + allSimilarIdList);

		// With no matches, no adapter is created and a long toast reports that nothing similar was
		// found.
		if (allSimilarIdList.size() > 0) {
			for (int i = 0; i < allSimilarIdList.size(); i++) {
				LocalFile similarFaceFile = helper.getOneFaceFeatureById(allSimilarIdList.get(i));
				similarFaceList.add(similarFaceFile);
			}
			adapter = new MySearchResultAdapter(activity, similarFaceList);
			// The pager adapter is built here but attached only in showViewPager.
			viewPagerAdapter = viewPager.new LocalViewPagerAdapter(similarFaceList);
			gridView.setAdapter(adapter);
		} else {
			MyStringUtils.showToastLong(this, "没有相似图片");
		}

	}

	/**
	 * Called on a grid tap with that item's position. It swaps the grid and headers for the pager
	 * and sets the "n/total" counter, so position 2 of 5 matches shows "3/5".
	 */
	public void showViewPager(int position) {
		pageContainer.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
		llFaceItem.setVisibility(View.GONE);
		rlAlbumTitleBar.setVisibility(View.GONE);

		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setCurrentItem(position);
		String currentPager = (position + 1) + "/" + this.similarFaceList.size();
		tvCountView.setText(currentPager);

		// Grows from 90% to full size about the container centre while fading in from 10% to
		// opaque, over 300 ms.
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
				pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
		scaleAnimation.setDuration(300);
		animationSet.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation.setDuration(300);
		animationSet.addAnimation(alphaAnimation);
		pageContainer.startAnimation(animationSet);
	}

	/**
	 * Reverses showViewPager: it restores the grid, face header and title bar, then plays a 200 ms
	 * shrink-and-fade on the container.
	 */
	private void hideViewPager() {
		pageContainer.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		llFaceItem.setVisibility(View.VISIBLE);
		rlAlbumTitleBar.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				pageContainer.getWidth() / 2, pageContainer.getHeight() / 2);
		scaleAnimation.setDuration(200);
		animationSet.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(200);
		animationSet.addAnimation(alphaAnimation);
		pageContainer.startAnimation(animationSet);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Records the chosen position plus that match's original uri and media id; called on grid taps
	 * and on pager page changes.
	 */
	public void getImgUriStr(int position) {
		this.selectIndex = position;
		this.similarImgUri = similarFaceList.get(position).getOriginalUri();
		this.similarImgId = this.similarFaceList.get(position).getMediaID();
	}

	@Override
	public void onClick(View v) {
		// iv_back leaves the pager for the grid; iv_back_album closes the activity.
		switch (v.getId()) {
			case R.id.iv_back:
				hideViewPager();
				break;
			case R.id.iv_back_album:
				finish();
				break;
		}
	}

	@Override
	public void onSingleTap() {
		// Toggles the pager header: hiding it also applies ExtraKey.optionStatusHide to the decor
		// view, and showing it applies optionStatusShow.
		if (rlHeader.getVisibility() == View.VISIBLE) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(300);
			rlHeader.startAnimation(animation);
			rlHeader.setVisibility(View.GONE);
			decorView.setSystemUiVisibility(
					ExtraKey.optionStatusHide);
		} else {
			rlHeader.setVisibility(View.VISIBLE);
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(300);
			rlHeader.startAnimation(animation);
			decorView.setSystemUiVisibility(
					ExtraKey.optionStatusShow);
		}
	}

	/**
	 * Grid adapter that holds a reference to the matches list passed in, not a copy.
	 */
	private class MySearchResultAdapter extends BaseAdapter {

		private Context context;
		private List<LocalFile> pathList;

		public MySearchResultAdapter(Context context, List<LocalFile> pathList) {
			this.context = context;
			this.pathList = pathList;
		}

		@Override
		public int getCount() {
			return pathList.size();
		}

		@Override
		public LocalFile getItem(int position) {
			return pathList.size() == 0 || pathList == null ? null : pathList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			// Reuses a recycled cell only when it carries a holder tag; otherwise it inflates
			// grid_list_item and attaches a new holder.
			if (convertView != null && convertView.getTag() != null) {
				viewholder = (ViewHolder) convertView.getTag();
			} else {
				viewholder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.grid_list_item, null);
				viewholder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(viewholder);
			}

			LocalFile localFile = this.pathList.get(position);
			Glide.with(context).load(localFile.getOriginalUri()).centerCrop()
					.placeholder(R.drawable.detailpic_no).error(R.drawable.error)
					.thumbnail(0.5f)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE).into(viewholder.imageView);
			// The listener is reset on every bind so that a recycled cell opens the position it
			// now shows.
			viewholder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showViewPager(position);
					getImgUriStr(position);
				}
			});
			return convertView;
		}
		private class ViewHolder {
			ImageView imageView;
		}
	}

	/**
	 * Keeps the counter and the selection in step as the user swipes between pages; the other two
	 * callbacks do nothing.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int i, float v, int i1) {

		}

		@Override
		public void onPageSelected(int position) {
			// The adapter is null until showViewPager sets it, so page events before then are
			// ignored.
			if (viewPager.getAdapter() != null) {
				String currentPager = (position + 1) + "/" + viewPager.getAdapter().getCount();
				tvCountView.setText(currentPager);
				getImgUriStr(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {

		}
	};

}
