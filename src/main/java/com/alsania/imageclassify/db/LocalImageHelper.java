/*
 * Keeps a local SQLite catalogue of the device's media-store images and answers queries over it.
 * Each image is scored by PredictUtils.identifyImage, and those scores become 59-class labels plus
 * a top 2023-class label. A single instance is built through init, which opens the database,
 * copies the alsania asset folder and calls FaceCompare.nativeInit; getInstance returns it
 * afterwards. initImage fills an empty catalogue and updateImage later syncs it with the media
 * store, writing Tab_all_img and Tab_label_59 in one transaction per image and rebuilding the
 * shared maps fileContainer and result_folders_59. Both broadcast progress and per-image intents
 * and start asynchronous reverse geocoding, whose callbacks write address columns back, while the
 * remaining methods are small reads and writes on the image, label, favourites and face-feature
 * tables.
 */
package com.alsania.imageclassify.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.utils.CommonUtils;
import com.alsania.imageclassify.utils.MyStringUtils;
import com.alsania.imageclassify.utils.OrderSortUtil;
import com.alsania.imageclassify.utils.PredictUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances exist only through init. Methods use either the db field opened in the constructor or
 * a handle fetched again from mDatabaseHelper.
 */
public class LocalImageHelper {
	/**
	 * Null until init runs; each init call overwrites it.
	 */
	private static LocalImageHelper instance;
	/**
	 * Cursors read these columns by position: index 0 is the media id, 1 is the file path and 2 is
	 * the orientation in degrees, so the order must not change.
	 */
	public static final String[] STORE_IMAGES = { MediaStore.Images.Media._ID, // 0
			MediaStore.Images.Media.DATA, // 1
			MediaStore.Images.Media.ORIENTATION // 2
	};
	/**
	 * Projection for getThumbnail, which reads index 0 as the thumbnail row id.
	 */
	private static final String[] THUMBNAIL_STORE_IMAGE = {
			MediaStore.Images.Thumbnails._ID, // 0
			MediaStore.Images.Thumbnails.DATA // 1
	};

	private final PredictApplication context;
	/**
	 * When true, initImage returns 2 at once without touching the database or the media store.
	 */
	public boolean initFlag;
	/**
	 * Images catalogued by initImage, or rebuilt from Tab_all_img by updateImage; isInited treats
	 * any content as already loaded. The same list is stored under "所有图片" in result_folders_59, so
	 * clearing one clears that entry too.
	 */
	final List<LocalFile> fileContainer;
	/**
	 * Maps each label to the images carrying it. A LocalFile built in initImage is the same object
	 * in every label list it joins and in fileContainer.
	 */
	final Map<String, List<LocalFile>> result_folders_59;
	PredictDatabaseHelper mDatabaseHelper;
	/**
	 * Filled only by updateImage; see the clear before its add loop.
	 */
	ArrayList<String> update_name_59;

	/**
	 * Set while initImage or updateImage is working and cleared on each of their return paths; a
	 * call that finds it set returns at once, initImage with 0.
	 */
	private boolean isRunning;
	/**
	 * Writable handle opened by the constructor; several write methods reassign it from
	 * mDatabaseHelper, and the read methods use it as it stands.
	 */
	private SQLiteDatabase db;
	/**
	 * Scratch bitmaps for the image being classified; both are recycled and nulled before the next
	 * image, so at most one decoded pair is held at a time.
	 */
	private Bitmap bitmap;
	private Bitmap processedImg;
	/**
	 * Paths of the images the latest initImage reached; rebuilt on each run and used only for its
	 * size.
	 */
	ArrayList<String> pathVec;
	/**
	 * Native configuration directory passed to FaceCompare.nativeInit.
	 */
	private String configPath;
	private final int SEG_LENGTH = 20;

	private final String TAG = "LocalImageHelper";
	private final String resultPath = Environment
			.getExternalStorageDirectory() + File.separator
			+ "outputResult/result21.txt";

	/**
	 * An instance field starting false, so the asset copy in the constructor runs for each new
	 * instance, that is on every init call.
	 */
	private boolean isCopy = false;

	/**
	 * Order matters: the database is opened first, then the alsania asset folder is copied, and
	 * only then is nativeInit given configPath, which points under the app files directory at
	 * alsania/configure. The native return code is only logged, so a non-success value does not
	 * stop construction.
	 */
	private LocalImageHelper(PredictApplication context) {
		// Private constructor, singleton.
		initFlag = false;
		fileContainer = new ArrayList<LocalFile>();
		result_folders_59 = new HashMap<String, List<LocalFile>>();
		update_name_59 = new ArrayList<String>();
		isRunning = false;
		this.context = context;
		mDatabaseHelper = new PredictDatabaseHelper(context, "PredictStore.db",
				null, 1);
		db = mDatabaseHelper.getWritableDatabase();
		if (!isCopy) {
			CommonUtils.copyAssetsDir2Phone(context, "alsania");
			isCopy = true;
		}
		configPath = context.getFilesDir().getAbsolutePath() + "/alsania/configure";
		int nativeInit = FaceCompare.nativeInit(configPath, 1);
		Log.i(TAG, "nativeInit:" + nativeInit + ",configPath:" + configPath);
	}

	/**
	 * Returns the live map rather than a copy; callers see the same lists that updateImage clears
	 * and refills.
	 */
	public Map<String, List<LocalFile>> getFolderMap_59() {
		return this.result_folders_59;
	}

	/**
	 * Live list of the labels written by the last updateImage run.
	 */
	public ArrayList<String> getUpdate_59() {
		return this.update_name_59;
	}

	/**
	 * Returns null until init has been called.
	 */
	public static LocalImageHelper getInstance() {
		return instance;
	}

	/**
	 * Builds a fresh helper on every call, repeating the asset copy and the native init.
	 */
	public static void init(PredictApplication context) {
		instance = new LocalImageHelper(context);
		Log.i("LocalImageHelper", "init，instance:" + instance);
	}

	/**
	 * True once fileContainer holds any image, which initImage takes as already done and answers
	 * with 1.
	 */
	public boolean isInited() {
		Log.i(TAG, "isInited，fileContainer.size" + fileContainer.size());
		return fileContainer.size() > 0;
	}

	/**
	 * Reads the media store directly, newest DATE_TAKEN first, without using the database. Each
	 * LocalFile gets the media id, a content uri built as the images base uri plus /id, and the
	 * file path; a null cursor or no rows gives an empty list.
	 */
	public synchronized List<LocalFile> getAllLocalImage() {

		final List<LocalFile> allImageList = new ArrayList<>();
		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
				null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		if (cursor != null && cursor.moveToFirst()) {
			if (cursor.getCount() > 0) {
				do {
					LocalFile localFile = new LocalFile();
					final int mediaId = cursor.getInt(0);
					final String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					final String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							.buildUpon()
							.appendPath(Integer.toString(mediaId)).build()
							.toString();
					if (!TextUtils.isEmpty(uri)) {
						localFile.setMediaID(mediaId);
						localFile.setOriginalUri(uri);
						localFile.setPath(path);
						allImageList.add(localFile);
					}

				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return allImageList;
	}
	/**
	 * Writes one face row with replace, so a row that conflicts on a unique key of the table is
	 * replaced instead of rejected. String.valueOf turns a null feature or bbox into the text
	 * "null".
	 */
	public void insertIntoFeatureSingle(LocalFile localFile) {
		ContentValues values = new ContentValues();
		db.beginTransaction();
		values.put("face_count_id",
				localFile.getFaceCountId());
		values.put("face_feature",
				String.valueOf(localFile.getFaceFeature()));
		values.put("face_bbox", String.valueOf(localFile.getFaceBbox()));
		values.put("image_id", localFile.getMediaID());
		values.put("image_uri", localFile.getOriginalUri());
		db.replace("Tab_face_feature", null, values);
		db.setTransactionSuccessful();
		db.endTransaction();
		values.clear();
	}

	/**
	 * Bulk insert with one compiled statement inside one transaction, so the batch commits once.
	 * Only parameters 2, 3, 4, 6 and 7 are bound; the rest stay unbound and insert as NULL.
	 * bindString rejects null, so every face count id, feature, bbox and uri in the list must be
	 * non-null.
	 */
	public void insertIntoFeature(List<LocalFile> faceList) {
		long start = System.currentTimeMillis();
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		String faceSQL = "insert into Tab_face_feature " +
				" ( id,face_count_id,face_feature,face_bbox,landmarks,image_id,image_uri,thumb_uri,orientation,longitude,latitude,date,is_selfie,label_2023) " +
				"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		SQLiteStatement stateFace = db.compileStatement(faceSQL);
		db.beginTransaction();
		for (LocalFile localFile : faceList) {
			stateFace.bindString(2,
					localFile.getFaceCountId());
			stateFace.bindString(3, localFile.getFaceFeature());
			stateFace.bindString(4, localFile.getFaceBbox());
			stateFace.bindLong(6, localFile.getMediaID());
			stateFace.bindString(7, localFile.getOriginalUri());
			stateFace.executeInsert();
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		long end = System.currentTimeMillis();
		Log.i("insertIntoFeature", end - start + "ms");
	}

	/**
	 * The one-element arrays let the anonymous listener assign captured values. Each file gets its
	 * own holders and its own GeocodeSearch, and 200 is the search radius in metres. Results
	 * arrive asynchronously, one database update per callback.
	 */
	public void addAddress2DB(final List<LocalFile> lonLatFileList) {
		for (LocalFile localFile : lonLatFileList) {
			final String[] province = new String[1];
			final String[] city = new String[1];
			final String[] district = new String[1];
			final String[] township = new String[1];
			final String[] street = new String[1];
			final String[] address = new String[1];
			// Copied into finals before the query so each callback updates the row of its own
			// file, even when results arrive after the loop has moved on.
			final float latitude = localFile.getLatitude();
			final float longitude = localFile.getLongitude();
			final int mediaID = localFile.getMediaID();
			GeocodeSearch geocodeSearch = new GeocodeSearch(context);
			LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
			RegeocodeQuery regeocodeQuery = new RegeocodeQuery(
					latLonPoint, 200, "autonavi");
			geocodeSearch.getFromLocationAsyn(regeocodeQuery);
			geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
				@Override
				public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
					// When a building name is present, only address is set. The other fields stay
					// null, and String.valueOf later writes null as the text "null".
					if (TextUtils.isEmpty(regeocodeResult
							.getRegeocodeAddress().getBuilding())) {
						province[0] = regeocodeResult
								.getRegeocodeAddress().getProvince();
						city[0] = regeocodeResult.getRegeocodeAddress()
								.getCity();
						district[0] = regeocodeResult.getRegeocodeAddress()
								.getDistrict();
						township[0] = regeocodeResult.getRegeocodeAddress()
								.getTownship();
						street[0] = regeocodeResult.getRegeocodeAddress()
								.getStreetNumber().getStreet();
						address[0] = regeocodeResult
								.getRegeocodeAddress().getFormatAddress();
					} else {
						address[0] = regeocodeResult
								.getRegeocodeAddress().getBuilding();
					}
					// A fresh LocalFile carries only the id and the address fields, which is all
					// updateAddrInfoByMediaId reads.
					LocalFile addrInfoFile = new LocalFile();
					addrInfoFile.setMediaID(mediaID);
					addrInfoFile.setProvince(province[0]);
					addrInfoFile.setCity(city[0]);
					addrInfoFile.setDistrict(district[0]);
					addrInfoFile.setTownship(township[0]);
					addrInfoFile.setStreet(street[0]);
					addrInfoFile.setAddress(address[0]);
					updateAddrInfoByMediaId(addrInfoFile);
				}
				@Override
				public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {
				}
			});
		}
	}

	/**
	 * Single-image form of addAddress2DB, used by initImage and updateImage for images with a
	 * non-zero latitude. Here localFile itself is captured, so its media id is read when the
	 * callback runs, not when the query starts.
	 */
	public void addOneAddress2DB(final LocalFile localFile) {
		final String[] province = new String[1];
		final String[] city = new String[1];
		final String[] district = new String[1];
		final String[] township = new String[1];
		final String[] street = new String[1];
		final String[] address = new String[1];
		GeocodeSearch geocodeSearch = new GeocodeSearch(context);
		LatLonPoint latLonPoint = new LatLonPoint(localFile.getLatitude(),
				localFile.getLongitude());
		RegeocodeQuery regeocodeQuery = new RegeocodeQuery(
				latLonPoint, 200, "autonavi");
		geocodeSearch.getFromLocationAsyn(regeocodeQuery);
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
				if (TextUtils.isEmpty(regeocodeResult
						.getRegeocodeAddress().getBuilding())) {
					province[0] = regeocodeResult.getRegeocodeAddress()
							.getProvince();
					city[0] = regeocodeResult.getRegeocodeAddress()
							.getCity();
					district[0] = regeocodeResult.getRegeocodeAddress()
							.getDistrict();
					township[0] = regeocodeResult.getRegeocodeAddress()
							.getTownship();
					street[0] = regeocodeResult.getRegeocodeAddress()
							.getStreetNumber().getStreet();
					address[0] = regeocodeResult.getRegeocodeAddress()
							.getFormatAddress();

				} else {
					address[0] = regeocodeResult.getRegeocodeAddress()
							.getBuilding();
				}
				LocalFile addrInfoFile = new LocalFile();
				addrInfoFile.setMediaID(localFile.getMediaID());
				addrInfoFile.setProvince(province[0]);
				addrInfoFile.setCity(city[0]);
				addrInfoFile.setDistrict(district[0]);
				addrInfoFile.setTownship(township[0]);
				addrInfoFile.setStreet(street[0]);
				addrInfoFile.setAddress(address[0]);
				updateAddrInfoByMediaId(addrInfoFile);
			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {

			}
		});

	}

	/**
	 * Returns 0 when another run is active or a query fails, 2 when initFlag is set or Tab_all_img
	 * already has rows, and 1 when fileContainer is already filled or after the scan completes. It
	 * classifies only into an empty Tab_all_img.
	 */
	public synchronized int initImage() {
		Log.e(TAG, "initImage");
		if (isRunning) {
			return 0;
		}

		if (initFlag) {
			return 2;
		}

		isRunning = true;
		// Checked after isRunning is set, so the flag has to be cleared before this early return.
		if (isInited()) {
			isRunning = false;
			return 1;
		}
		Log.e(TAG, "initImage，Begin to get cursor.");
		pathVec = new ArrayList<>();
		float[] rtnResult;
		float[] result_59_class;
		String[] resultString2023 = new String[1];
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		//check if all_img's table is empty
		Cursor cursor_db1 = db.query("Tab_all_img", null, null, null, null,
				null, null);
		if (cursor_db1 == null) {
			Log.e(TAG, "initImage，Database query failed.");
			isRunning = false;
			return 0;
		}
		// Only the row count matters: a catalogue with even one row returns 2 and the media store
		// is not scanned.
		int allPhotoCount = cursor_db1.getCount();
		cursor_db1.close();
		Log.i(TAG, "initImage，Tab_all_img items' length: " + allPhotoCount);
		if (allPhotoCount != 0) {
			isRunning = false;
			return 2;
		}

		ContentValues values_img = new ContentValues();
		ContentValues values_tag_59 = new ContentValues();
		Log.i("initImage", "context" + context);
		Cursor cursor_img = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
				null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (cursor_img == null) {
			isRunning = false;
			return 0;
		}

		Log.i(TAG, "initImage,Image number:" + cursor_img.getCount()
				+ " ------");
		String thumbUri;
		// Progress numerator, broadcast before the file check and raised only for files that
		// exist, so a missing file repeats the previous number. With 3 images and the second
		// missing, the broadcasts read 1/3, 2/3, 2/3.
		int current = 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		while (cursor_img.moveToNext()) {
			long start1 = System.currentTimeMillis();
			final int id = cursor_img.getInt(0);
			final String path = cursor_img.getString(1);
			File file = new File(path);
			Intent intent = new Intent();
			intent.setAction("com.alsania.imageclassify.progress");
			Log.i(TAG, "current=" + current);
			intent.putExtra("progress", current + "/" + cursor_img.getCount());
			context.sendBroadcast(intent);
			if (!file.exists()) {
				long end = System.currentTimeMillis();
				Log.e("LocalImageHelper", "单张图片：" + (end - start1) + "ms");
				continue;
			}

			float outputLat = 0;
			float outputLng = 0;
			String dateStr = "";

			current++;
			//判断Tab_all_img中存不存在相同id的图片信息，存在则跳过
			if (isExistInTab_all_img(id) != 0) {
				continue;
			}
			// get uri,thumbUri,latitudeStr,logitudeStr
			thumbUri = getThumbnail(id,path);

			final String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					.buildUpon().appendPath(Integer.toString(id)).build()
					.toString();
			// An IOException is only printed and leaves the date "" and both coordinates 0. A
			// readable file without the datetime tag gets a null date instead.
			try {
				ExifInterface exifInterface = new ExifInterface(path);
				if (exifInterface != null) {
					dateStr = exifInterface
							.getAttribute(ExifInterface.TAG_DATETIME);

					String latValue = exifInterface
							.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					String lngValue = exifInterface
							.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					String latRef = exifInterface
							.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					String lngRef = exifInterface
							.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
					// All four tags are required; convertRationalLatLonToFloat takes each rational
					// value with its hemisphere reference. If any tag is missing the image keeps
					// 0, 0 and is not geocoded.
					if (latValue != null && latRef != null && lngValue != null
							&& lngRef != null) {
						outputLat = MyStringUtils.convertRationalLatLonToFloat(
								latValue, latRef);
						outputLng = MyStringUtils.convertRationalLatLonToFloat(
								lngValue, lngRef);
					}

				} else {
					dateStr = "";
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			long start2 = System.currentTimeMillis();
			Log.i("time1-经纬度=", start2 - start1+ "ms");
			if (MyStringUtils.isEmpty(uri)) {
				continue;
			}
			if (MyStringUtils.isEmpty(thumbUri)) {
				thumbUri = uri;
			}

			// Added before decoding, so an image whose bitmap fails to decode still counts toward
			// pic_size.
			pathVec.add(path);
			int degree = cursor_img.getInt(2);
			// A non-zero media-store value v is stored as 360 - (v + 180), which is 180 - v, and 0
			// is stored as 360. So 90 gives 90, 180 gives 0 and 270 gives -90.
			if (degree != 0) {
				degree += 180;
			}

			//对于每一张图片，进行算法处理
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				Log.e(TAG, "updateImage，Bitmap NULL.");
				continue;
			}
			processedImg = PredictUtils.processBitmap(bitmap);
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			//这里几个数组都在循环内部新建，目的在于每次都刷新赋0，不受上次调用的值的影响，
			//				1.识别一张图片
			rtnResult = new float[2023];
			result_59_class = new float[59];
			// identifyImage fills the 2023 scores into rtnResult in place, so the array needs at
			// least 2023 slots.
			PredictUtils.identifyImage(processedImg, rtnResult);

			for (int i = 0; i < 59; i++) {
				result_59_class[i] = 0;
			}
			// Folds the 2023 scores into 59 by maximum. Entry i of idx_2023_59 is a comma list of
			// 59-class indices, each parsed as an int, and -1 is skipped. If entry 5 is "3,17"
			// with score 0.8, classes 3 and 17 each rise to at least 0.8; scores are never summed.
			for (int i = 0; i < 2023; i++) {
				//	2.2023类PRVector  --> 59 类分数
				String indexString = PredictApplication.idx_2023_59.get(i);
				//根据提供的正则表达式拆分此字符串
				String[] classGroup = indexString.split(",");
				for (int j = 0; j < classGroup.length; j++) {
					int index_59 = Integer.parseInt(classGroup[j]);
					if (index_59 == -1) {
						continue;
					}

					if (rtnResult[i] > result_59_class[index_59]) {
						result_59_class[index_59] = rtnResult[i];
					}
				}
			}
			//不同的是分别设定阈值，对于此张图片，保存到本地数据库
//			    3.根据阈值判定被识别到的分类  tag分类:alltags or各个的result
			ArrayList<String> tag59 = new ArrayList<String>();

			// A class is tagged when its folded score reaches its own threshold from threshold_59,
			// equality included, and its name comes from name_59 at the same index.
			for (int i = 0; i < 59; i++) {
				float threshold = PredictApplication.threshold_59.get(i);
				if (result_59_class[i] >= threshold) {
					tag59.add(PredictApplication.name_59.get(i));
				}
			}
			//if（tag数==0）tag = 无对应分类	
			if (tag59.size() == 0) {
				tag59.add("无对应分类");
			}

			//4.2023分类的最高分类
			//保存至Tab_all_img表格
			HashMap<Float, Integer> mapList = new HashMap<Float, Integer>();
			mapList.clear();
			// The score-to-index map is built before sorting, because the sort loses positions.
			// Equal scores share one key, so the top label goes to the highest index holding the
			// top score: if indices 4 and 9 both lead with 0.9, index 9 wins.
			for (int i = 0; i < 2023; i++) {
				mapList.put(rtnResult[i], i);
			}
			// Ascending sort, so position 2022 holds the top score; rtnResult is not read by
			// position after this.
			Arrays.sort(rtnResult, 0, 2023);
			resultString2023[0] = PredictApplication.getLabel(mapList
					.get(rtnResult[2022]));
			Log.e(TAG, "resultString2023[0]:" + resultString2023[0]);

			List<String> result59List = new ArrayList<String>();
			for (int i = 0; i < tag59.size(); i++) {
				result59List.add(tag59.get(i));
			}
			if (processedImg != null) {
				processedImg.recycle();
				processedImg = null;
			}
			// One object serves the broadcast, every label list and fileContainer. It has no label
			// or address, and later geocoding updates only the database row.
			LocalFile localFileLabel = new LocalFile();
			localFileLabel.setMediaID(id);
			localFileLabel.setOriginalUri(uri);
			localFileLabel.setThumbnailUri(thumbUri);
			localFileLabel.setOrientation(360 - degree);
			localFileLabel.setLongitude(outputLng);
			localFileLabel.setLatitude(outputLat);
			localFileLabel.setDateStr(dateStr);
			localFileLabel.setPath(path);

			// One transaction per image: the Tab_all_img row and all its label rows commit
			// together.
			db.beginTransaction();
			values_img.put("image_id", id);
			values_img.put("image_uri", uri);
			values_img.put("thumb_uri", thumbUri);
			values_img.put("orientation", 360 - degree);
			values_img.put("latitude", outputLat);
			values_img.put("longitude", outputLng);
			values_img.put("date", dateStr);
			values_img.put("label_2023", resultString2023[0]);
			db.replace("Tab_all_img", null, values_img);
			values_img.clear();

			//4.保存至tab_tag_59表格
			for (int i = 0; i < result59List.size(); i++) {
				values_tag_59.put("image_id", id);
				values_tag_59.put("image_uri", uri);
				Log.i(TAG, "image_id59:" + id);
				values_tag_59.put("thumb_uri", thumbUri);
				values_tag_59.put("orientation", 360 - degree);
				String currentLabel59 = result59List.get(i);
				Log.i(TAG, "currentLabel59=" + currentLabel59);
				values_tag_59.put("label_59", currentLabel59);
				db.replace("Tab_label_59", null, values_tag_59);
				values_tag_59.clear();
				//存放到result_59_folders 类数组
				if (result_folders_59.containsKey(currentLabel59)) {
					result_folders_59.get(currentLabel59).add(localFileLabel);
				} else {
					List<LocalFile> files = new ArrayList<LocalFile>();
					files.add(localFileLabel);
					result_folders_59.put(currentLabel59, files);
				}
			}

			db.setTransactionSuccessful();
			db.endTransaction();

			//发送给前端
			final Intent intentFace = new Intent();
			intentFace.setAction("com.alsania.imageclassify.img20");
			intentFace.putExtra("localImage20", localFileLabel);
			context.sendBroadcast(intentFace);

			//异步添加地理位置
			if (outputLat != 0) {
				addOneAddress2DB(localFileLabel);
			}
			fileContainer.add(localFileLabel);
			long end = System.currentTimeMillis();
			Log.e("LocalImageHelper", "单张图片：" + (end - start1) + "ms");
		}

		// Stores fileContainer itself, not a copy, under the all-images key.
		result_folders_59.put("所有图片", fileContainer);
		int pic_size = pathVec.size();
		Log.i(TAG, "所有图片数量：pic_size=" + pic_size);
		float[] mRebuildResult20 = new float[pic_size * 2023];
		float[] mRebuildResult30 = new float[pic_size * 2023];

		cursor_img.close();
		isRunning = false;
		return 1;
	}

	/**
	 * Builds a new map from Tab_label_8, grouped by label_8, and also lists every row under
	 * "所有图片", so an image with two labels appears twice in that list. The thumbnail comes from a
	 * column named thumbnail_uri, while Tab_label_59 uses thumb_uri. An empty table yields an
	 * empty map without the all-images key.
	 */
	public synchronized Map<String, List<LocalFile>> getInitFolder_8() {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		Cursor cursor_db2 = db.query("Tab_label_8", null, null, null, null,
				null, null);
		Map<String, List<LocalFile>> rtn_8 = new HashMap<String, List<LocalFile>>();
		List<LocalFile> fileSum = new ArrayList<LocalFile>();
		if (cursor_db2.moveToFirst()) {
			do {
				int MediaID = cursor_db2.getInt(cursor_db2
						.getColumnIndex("image_id"));
				String imageUri = cursor_db2.getString(cursor_db2
						.getColumnIndex("image_uri"));
				String mThumbUri = cursor_db2.getString(cursor_db2
						.getColumnIndex("thumbnail_uri"));
				int orientationDegree = cursor_db2.getInt(cursor_db2
						.getColumnIndex("orientation"));
				String label_8 = cursor_db2.getString(cursor_db2
						.getColumnIndex("label_8"));
				LocalFile localFile = new LocalFile();
				localFile.setMediaID(MediaID);
				localFile.setOriginalUri(imageUri);
				localFile.setThumbnailUri(mThumbUri);
				localFile.setOrientation(orientationDegree);
				fileSum.add(localFile);
				if (rtn_8.containsKey(label_8)) {
					rtn_8.get(label_8).add(localFile);
				} else {
					List<LocalFile> files = new ArrayList<LocalFile>();
					files.add(localFile);
					rtn_8.put(label_8, files);
				}
			} while (cursor_db2.moveToNext());
			rtn_8.put("所有图片", fileSum);
		}
		cursor_db2.close();
		return rtn_8;
	}

	/**
	 * Same grouping as getInitFolder_8, over Tab_label_59; it returns a fresh map and leaves
	 * result_folders_59 untouched.
	 */
	public synchronized Map<String, List<LocalFile>> getInitFolder_59() {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		Cursor cursor_db = db.query("Tab_label_59", null, null, null, null,
				null, null);
		Map<String, List<LocalFile>> rtn_59 = new HashMap<String, List<LocalFile>>();
		List<LocalFile> fileSum = new ArrayList<LocalFile>();
		if (cursor_db.moveToFirst()) {
			do {

				int MediaID = cursor_db.getInt(cursor_db
						.getColumnIndex("image_id"));
				String imageUri = cursor_db.getString(cursor_db
						.getColumnIndex("image_uri"));
				Log.i(TAG, "image_id2,MediaID=" + MediaID);
				String mThumbUri = cursor_db.getString(cursor_db
						.getColumnIndex("thumb_uri"));
				int orientationDegree = cursor_db.getInt(cursor_db
						.getColumnIndex("orientation"));
				String label = cursor_db.getString(cursor_db
						.getColumnIndex("label_59"));
				LocalFile localFile = new LocalFile();
				localFile.setMediaID(MediaID);
				localFile.setOriginalUri(imageUri);
				localFile.setThumbnailUri(mThumbUri);
				localFile.setOrientation(orientationDegree);
				fileSum.add(localFile);
				if (rtn_59.containsKey(label)) {
					rtn_59.get(label).add(localFile);
				} else {

					List<LocalFile> files = new ArrayList<LocalFile>();
					files.add(localFile);
					rtn_59.put(label, files);
				}
			} while (cursor_db.moveToNext());
			rtn_59.put("所有图片", fileSum);
		}
		cursor_db.close();
		return rtn_59;
	}

	/**
	 * Syncs the catalogue with the media store. Ids in Tab_all_img with no existing media file are
	 * deleted from five tables, and newly present ids are classified and inserted. fileContainer
	 * and result_folders_59 are then rebuilt from the database as a whole.
	 */
	public synchronized void updateImage() {

		if (isRunning) {
			return;
		}

		isRunning = true;
		Log.i(TAG, "update image.");
		float[] rtnResult;
		String[] resultString2023 = new String[1];
		// 根据系统中的图片对比本地图片库,找出新增的图片，添加tag

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ArrayList<Integer> dbIDList = new ArrayList<Integer>();
		ArrayList<Integer> sysIDList = new ArrayList<Integer>();
		// 查询数据库图片信息
		Cursor cursor_db_pre = db.query("Tab_all_img", null, null, null, null,
				null, null);
		if (cursor_db_pre == null) {
			Log.e(TAG, "updateImage，Database query failed.");
			isRunning = false;
			return;
		}
		Log.i(TAG, "updateImage，Database length: " + cursor_db_pre.getCount()
				+ " ----------");
		if (cursor_db_pre.moveToFirst()) {
			do {
				int MediaID = cursor_db_pre.getInt(cursor_db_pre
						.getColumnIndex("image_id"));
				dbIDList.add(MediaID);
			} while (cursor_db_pre.moveToNext());
		}
		cursor_db_pre.close();
		//查询系统图片信息
		Cursor cursor_img = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
				null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (cursor_img != null) {
			Log.e(TAG, "updateImage，Image number:" + cursor_img.getCount()
					+ " ------");
			// Only media rows whose file exists count as present, so a row pointing at a deleted
			// file is handled as removed.
			while (cursor_img.moveToNext()) {
				final int imgID = cursor_img.getInt(0);
				final String path = cursor_img.getString(1);
				File file = new File(path);
				if (file.exists()) {
					sysIDList.add(imgID);
				}

			}
		} else {
			isRunning = false;
			return;
		}
		// 查找出待删除和待添加的图片
		ArrayList<Integer> rmList = getDiffID(dbIDList, sysIDList);
		ArrayList<Integer> addList = getDiffID(sysIDList, dbIDList);
		Log.i(TAG, "updateImage，The length of rmList: " + rmList.size());
		Log.i(TAG, "updateImage，The length of addList: " + addList.size());

		// Each delete commits on its own, and the image is also dropped from Tab_label_8 and
		// Tab_favourites.
		for (int i = 0; i < rmList.size(); i++) {
			db.delete("Tab_all_img", "image_id = ?",
					new String[] { Integer.toString(rmList.get(i)) });
			db.delete("Tab_label_8", "image_id = ?",
					new String[] { Integer.toString(rmList.get(i)) });
			db.delete("Tab_label_59", "image_id = ?",
					new String[] { Integer.toString(rmList.get(i)) });
			db.delete("Tab_face_feature", "image_id = ?",
					new String[] { Integer.toString(rmList.get(i)) });
			db.delete("Tab_favourites", "image_id = ?",
					new String[] { Integer.toString(rmList.get(i)) });

		}
		ContentValues value = new ContentValues();
		// 通过id从系统媒体信息中取出并将信息写入数据库
		Log.e(TAG, "updateImage，Before add.");
		// Cleared once, so after the loop it holds the labels of every added image and "所有图片".
		update_name_59.clear();
		for (int j = 0; j < addList.size(); j++) {
			final int id = addList.get(j);
			String thumbUri;
			float outputLat = 0;
			float outputLng = 0;
			// Queries the single media row again by id to get its path and orientation.
			Cursor cursor_add = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
					MediaStore.Images.Media._ID + "=?",
					new String[] { Integer.toString(id) },
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			// This early return skips the rebuild, so the in-memory maps keep their previous
			// contents while update_name_59 keeps any labels gathered so far.
			if (cursor_add == null) {
				cursor_img.close();
				isRunning = false;
				return;
			}
			String dateStr = null;
			final Intent intentShow = new Intent();
			intentShow.setAction("com.alsania.imageclassify.progress");
			// Numbered by position in addList, so it reaches addList.size() even when some files
			// are skipped.
			intentShow.putExtra("progress", j + 1 + "/" + addList.size());
			context.sendBroadcast(intentShow);
			// 开始访问系统信息中的图片信息
			if (cursor_add.moveToFirst()) {
				String path = cursor_add.getString(1);
				File file = new File(path);
				if (file.exists()) {
					// 解析图片经纬度
					thumbUri = getThumbnail(id,path);
					final String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							.buildUpon().appendPath(Integer.toString(id))
							.build().toString();
					try {
						ExifInterface exifInterface = new ExifInterface(path);
						if (exifInterface != null) {
							dateStr = exifInterface
									.getAttribute(ExifInterface.TAG_DATETIME);
							String latValue = exifInterface
									.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
							String lngValue = exifInterface
									.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
							String latRef = exifInterface
									.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
							String lngRef = exifInterface
									.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
							if (latValue != null && latRef != null
									&& lngValue != null && lngRef != null) {

								outputLat = MyStringUtils
										.convertRationalLatLonToFloat(latValue,
												latRef);
								outputLng = MyStringUtils
										.convertRationalLatLonToFloat(lngValue,
												lngRef);
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

					// Closes the cursor here because continue skips the close at the end of the
					// loop body; the same applies at the decode failure below.
					if (MyStringUtils.isEmpty(uri)) {
						cursor_add.close();
						continue;
					}
					if (MyStringUtils.isEmpty(thumbUri)) {
						thumbUri = uri;
					}

					// Same orientation rule as initImage: a non-zero v is stored as 360 - (v +
					// 180).
					int degree = cursor_add.getInt(2);
					if (degree != 0) {
						degree += 180;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bitmap = BitmapFactory.decodeFile(path, options);
					if (bitmap == null) {
						Log.e(TAG, "updateImage，Bitmap NULL.");
						cursor_add.close();
						continue;
					}
					processedImg = PredictUtils.processBitmap(bitmap);
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					//					1.识别一张图片
					rtnResult = new float[2023];

					PredictUtils.identifyImage(processedImg, rtnResult);
					// Called before the sort below, which would destroy the index order that
					// getnTag copies. With size 1 the single list returned holds this image's
					// tags, chosen by PredictApplication.getTags rather than by the threshold fold
					// in initImage.
					ArrayList<ArrayList<String>> rtnList_59 = getnTag(
							rtnResult, 1, true);
					ArrayList<String> tagGroup_59 = rtnList_59.get(0);

					//保存2023分类的最高分类
					HashMap<Float, Integer> mapList = new HashMap<Float, Integer>();
					mapList.clear();
					for (int k = 0; k < 2023; k++) {
						mapList.put(rtnResult[k], k);
					}
					Arrays.sort(rtnResult, 0, 2023);
					resultString2023[0] = PredictApplication
							.getLabel(mapList
									.get(rtnResult[2022]));
					Log.i(TAG, "resultString2023[0]:" + resultString2023[0]);
					if (processedImg != null) {
						processedImg.recycle();
						processedImg = null;
					}

					// 保存信息到本地数据库
					LocalFile newImgFile = new LocalFile();
					newImgFile.setMediaID(id);
					newImgFile.setOriginalUri(uri);
					newImgFile.setLatitude(outputLat);
					newImgFile.setLongitude(outputLng);
					newImgFile.setPath(path);
					db.beginTransaction();
					value.put("image_id", id);
					value.put("image_uri", uri);
					value.put("thumb_uri", thumbUri);
					value.put("orientation", 360 - degree);
					value.put("latitude", outputLat);
					value.put("longitude", outputLng);
					value.put("date", dateStr);
					value.put("label_2023", resultString2023[0]);
					db.replace("Tab_all_img", null, value);
					value.clear();
					// Besides its Tab_label_59 row, each distinct tag is recorded once in
					// update_name_59.
					Iterator<String> iter = tagGroup_59.iterator();
					while (iter.hasNext()) {
						value.put("image_id", id);
						value.put("image_uri", uri);
						Log.i(TAG, "image_id3,image_id=" + id);
						value.put("thumb_uri", thumbUri);
						value.put("orientation", 360 - degree);
						String tag = iter.next();
						Log.i(TAG, "tag=====" + tag);
						value.put("label_59", tag);
						db.replace("Tab_label_59", null, value);
						if (!update_name_59.contains(tag)) {
							update_name_59.add(tag);
						}
						value.clear();
					}

					db.setTransactionSuccessful();
					db.endTransaction();
					//异步发送
					final Intent intentFace = new Intent();
					intentFace.setAction("com.alsania.imageclassify.img20");
					intentFace.putExtra("localImage20", newImgFile);
					context.sendBroadcast(intentFace);
					if (outputLat != 0) {
						addOneAddress2DB(newImgFile);
					}

					update_name_59.add("所有图片");
				}
			}
			cursor_add.close();
		}
		Log.e(TAG, "updateImage，After add");
		Cursor cursor_db3 = db.query("Tab_label_59", null, null, null, null,
				null, null);
		Cursor cursor_db2 = db.query("Tab_label_8", null, null, null, null,
				null, null);
		Cursor cursor_db1 = db.query("Tab_all_img", null, null, null, null,
				null, null);
		// 清空所有数据结构并重新往里面写文件信息
		Log.i(TAG, "updateImage，Clear entry.");
		// Every label key is kept but its list is emptied, so a label that lost all its images
		// stays as an empty entry. If fileContainer is already stored under "所有图片", clearing it
		// empties that entry too.
		for (Map.Entry<String, List<LocalFile>> entry : result_folders_59
				.entrySet()) {
			if (entry.getValue().size() > 0)
				entry.getValue().clear();
		}
		fileContainer.clear();
		if (cursor_db1.moveToFirst()) {
			do {
				int MediaID = cursor_db1.getInt(cursor_db1
						.getColumnIndex("image_id"));
				String imageUri = cursor_db1.getString(cursor_db1
						.getColumnIndex("image_uri"));
				String mThumbUri = cursor_db1.getString(cursor_db1
						.getColumnIndex("thumb_uri"));
				int orientationDegree = cursor_db1.getInt(cursor_db1
						.getColumnIndex("orientation"));
				LocalFile localFile = new LocalFile();
				localFile.setMediaID(MediaID);
				localFile.setOriginalUri(imageUri);
				localFile.setThumbnailUri(mThumbUri);
				localFile.setOrientation(orientationDegree);
				fileContainer.add(localFile);
			} while (cursor_db1.moveToNext());
		}
		Log.i(TAG, "updateImage，FileContain size: " + fileContainer.size());
		// Sorted by OrderSortUtil before being stored; the label lists filled below get rows in
		// cursor order.
		Collections.sort(fileContainer, new OrderSortUtil());
		result_folders_59.put("所有图片", fileContainer);

		Log.e(TAG, "updateImage，result folders' length: "
				+ result_folders_59.size());
		// 写内存
		if (cursor_db3.moveToFirst()) {
			do {
				int MediaID = cursor_db3.getInt(cursor_db3
						.getColumnIndex("image_id"));
				String imageUri = cursor_db3.getString(cursor_db3
						.getColumnIndex("image_uri"));

				Log.i(TAG, "image_id4,MediaID=" + MediaID);
				String mThumbUri = cursor_db3.getString(cursor_db3
						.getColumnIndex("thumb_uri"));
				int orientationDegree = cursor_db3.getInt(cursor_db3
						.getColumnIndex("orientation"));
				String label = cursor_db3.getString(cursor_db3
						.getColumnIndex("label_59"));
				LocalFile localFile = new LocalFile();
				localFile.setMediaID(MediaID);
				localFile.setOriginalUri(imageUri);
				localFile.setThumbnailUri(mThumbUri);
				localFile.setOrientation(orientationDegree);
				//存入更新result结构中
				if (result_folders_59.containsKey(label)) {
					result_folders_59.get(label).add(localFile);
				} else {

					List<LocalFile> files = new ArrayList<LocalFile>();
					files.add(localFile);
					Collections.sort(files, new OrderSortUtil());
					result_folders_59.put(label, files);
				}
			} while (cursor_db3.moveToNext());
		}

		Log.i(TAG, "updateImage，Cursor check done.");
		cursor_db2.close();
		cursor_db3.close();
		cursor_db1.close();
		cursor_img.close();
		isRunning = false;

	}

	/**
	 * Returns the ids of list1 that do not appear in list2, in HashMap order. Each list1 id starts
	 * at count 1 and any hit in list2 raises it, so only entries still at 1 are kept. With list1
	 * [3, 5, 7] and list2 [5, 9], 5 reaches 2 and 9 is ignored, giving 3 and 7. Duplicates in
	 * list1 collapse into one entry.
	 */
	private ArrayList<Integer> getDiffID(ArrayList<Integer> list1,
			ArrayList<Integer> list2) {
		Map<Integer, Integer> map = new HashMap<>(list1.size());
		ArrayList<Integer> diffList = new ArrayList<>();
		for (int id1 : list1) {
			map.put(id1, 1);
		}

		for (int id2 : list2) {
			Integer count = map.get(id2);
			if (count != null)
				map.put(id2, ++count);
		}

		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			if (entry.getValue() == 1) {
				diffList.add(entry.getKey());
			}
		}
		return diffList;
	}

	/**
	 * Finds the media-store thumbnail row for the image id and builds its content uri from that
	 * row's id; returns null when there is no such row.
	 */
	private String getThumbnail(int mediaId,String imgPath) {
		final Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				THUMBNAIL_STORE_IMAGE,
				MediaStore.Images.Thumbnails.IMAGE_ID + " = ?",
				new String[] { "" + mediaId }, null);
		String thumbUri = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			int thumId = cursor.getInt(0);
			final String thumbImageUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
					.buildUpon().appendPath(Integer.toString(thumId)).build()
					.toString();
			thumbUri = thumbImageUri;
			cursor.close();
		} else {
			cursor.close();
		}
		return thumbUri;
	}


	/**
	 * Returns the live list, or null for a label with no entry.
	 */
	public List<LocalFile> getLocalFileList_59(String label) {
		return result_folders_59.get(label);
	}

	//get the prV  of cur pic
	private ArrayList<String> getTag(float[] result, int size){
		// For each 2023-score block, maps score to index and sorts the block ascending in place,
		// which reorders the caller's array. It keeps the top five in n_v_dic and names the block
		// by the top index through getName. If that name is "无对应分类" while getVecTag's first tag
		// differs, the first entry of n_v_dic with another name replaces it, taken in HashMap
		// order rather than score order.
		ArrayList<String> rtnList = new ArrayList<String>();
		for (int i = 0; i < size; i++){
			int startPos = i*2023;
			int endPos = startPos + 2023;

			HashMap<Integer, Float> n_v_dic = new HashMap<Integer, Float>();
			HashMap<Float, Integer> mapList = new HashMap<Float, Integer>();
			n_v_dic.clear();
			mapList.clear();

			for (int j = startPos; j < endPos; j++) {
				mapList.put(result[j], j-startPos);
			}

			Arrays.sort(result, startPos, endPos);
			for (int k=0; k < 5; k++){
				n_v_dic.put(mapList.get(result[endPos-k-1]), result[endPos-k-1]);
			}
			String resultString8 = PredictApplication.getName(mapList.get(result[endPos-1]));
			ArrayList<String> tag = PredictApplication.getVecTag(n_v_dic, true);

			String label = resultString8;
			if ( resultString8.equals("无对应分类") && !tag.get(0).equals("无对应分类")){
				for (Map.Entry<Integer, Float> entry : n_v_dic.entrySet()){
					int pos = entry.getKey();
					String tag8 = PredictApplication.getName(pos);
					if (!tag8.equals("无对应分类")){
						label = tag8;
						break;
					}
				}
			}

			rtnList.add(label);
		}
		return rtnList;
	}

	/**
	 * Splits result into size blocks of 2023, where block i covers i*2023 up to i*2023+2022, and
	 * passes a copy of each to PredictApplication.getTags. Unlike getTag it leaves the input order
	 * intact, so result must hold at least size*2023 scores.
	 */
	@SuppressLint("NewApi")
	private ArrayList<ArrayList<String>> getnTag(float[] result, int size, boolean is_class_22){
		ArrayList<ArrayList<String>> rtnList = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < size; i++){
			int startPos = i*2023;
			int endPos = startPos + 2023;
			float[] newData = Arrays.copyOfRange(result,startPos,endPos);
			ArrayList<String> rtnTag = PredictApplication.getTags(newData, is_class_22);

			for(int k = 0; k < rtnTag.size(); k++){
				Log.i(TAG, "getnTag，Picture " + i + " tag" + k + ":  " + rtnTag.get(k));
			}
			rtnList.add(rtnTag);
		}
		return rtnList;
	}

	/**
	 * 添加到收藏表
	 */
	public void insertFavouriteImg(String imgUri, int imgId) {
		// Positional insert into the table's columns in declared order, with only the second and
		// third values given and the rest null.
		db = mDatabaseHelper.getWritableDatabase();
		db.execSQL("insert into Tab_favourites values(?, ?, ?, ?, ?) ",
				new Object[] { null, imgId, imgUri, null, null });
	}

	/**
	 * Delete photo from Tab_favourites.
	 */

	public void deleteFavouritesImg(int imgId) {
		db = mDatabaseHelper.getWritableDatabase();
		// Removes every favourites row with this image id.
		db.execSQL("delete from Tab_favourites where image_id = " + imgId);
	}

	/**
	 * 查询此条数据之前是否添加过
	 */

	public boolean isFavourites(int imgId) {
		boolean flag = false;
		db = mDatabaseHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select image_id from Tab_favourites where image_id="
				+ imgId, null);
		int id = 0;
		// Reads only the first match; since the query already filters on the id, any row found
		// makes the result true.
		if (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("image_id"));
			//添加过之后返回的id==imageId
			if (id == imgId)
				flag = true;
		}
		cursor.close();
		return flag;

	}

	/**
	 * 查询本地数据库的所以喜欢的文件
	 */
	public List<LocalFile> queryAllFavouritesImg() {
		List<LocalFile> favImgList = new ArrayList<>();
		// Uses the db field without reopening it and lists the highest fav_id first.
		final Cursor cursor = db.rawQuery(
				"select image_uri,image_id from Tab_favourites order by fav_id desc",
				null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				String imageUri = cursor.getString(cursor
						.getColumnIndex("image_uri"));
				int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
				localFile.setOriginalUri(imageUri);
				localFile.setMediaID(imageId);
				favImgList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favImgList;
	}

	/**
	 * 查询59分类label的所有图片的uri
	 */
	public List<LocalFile> queryLabelFrom59(String label) {
		List<LocalFile> imgUriList = new ArrayList<>();
		// Reads every Tab_label_59 row and filters in Java with exact, case-sensitive equals; an
		// image is listed once per matching row.
		final Cursor cursor = db.rawQuery(
				"select label_59,image_uri,image_id from Tab_label_59", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				String dbLabel = cursor.getString(cursor
						.getColumnIndex("label_59"));
				if (dbLabel.equals(label)) {
					LocalFile localFile = new LocalFile();
					String imgUri = cursor.getString(cursor
							.getColumnIndex("image_uri"));
					int image_id = cursor.getInt(cursor
							.getColumnIndex("image_id"));
					localFile.setOriginalUri(imgUri);
					localFile.setMediaID(image_id);
					imgUriList.add(localFile);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return imgUriList;
	}

	//删除所有图片表中的该图片
	public void deletePhoto(String imgUri) {
		db = mDatabaseHelper.getWritableDatabase();
		// Removes only the Tab_all_img row; the label rows need deletePhotoInTab_label_59, which
		// also matches by uri.
		db.execSQL("delete from Tab_all_img where image_uri =? ",
				new Object[] { imgUri });
	}

	//删除label59表中的该图片
	public void deletePhotoInTab_label_59(String imgUri) {
		db = mDatabaseHelper.getWritableDatabase();
		db.execSQL("delete from Tab_label_59 where image_uri =? ",
				new Object[] { imgUri });
	}

	/**
	 * 查询所有图片的数量
	 *
	 */
	public int queryAllClassifyImg() {
		// Counts by fetching every row, including any row inserted by insertFaceIdUri.
		final Cursor cursor = db.rawQuery("select * from Tab_all_img", null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * 获取所有图片的经纬度date信息 显示在时空视图
	 *
	 */
	public List<LocalFile> queryAddressDate() {
		List<LocalFile> addresDateList = new ArrayList<>();
		LocalFile localFile;
		final Cursor cursor = db.rawQuery(
				"select image_id,image_uri,longitude,latitude,"
						+ "date from Tab_all_img", null);
		// Rows where either coordinate is 0 are dropped; that is how images saved without GPS,
		// stored as 0, 0 during classification, are left out.
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				float fLongitude = cursor.getFloat(cursor
						.getColumnIndex("longitude"));
				float fLatitude = cursor.getFloat(cursor
						.getColumnIndex("latitude"));
				if (fLongitude != 0 && fLatitude != 0) {
					localFile = new LocalFile();
					//获取每一张图片
					localFile.setMediaID(cursor.getInt(cursor
							.getColumnIndex("image_id")));
					localFile.setOriginalUri(cursor.getString(cursor
							.getColumnIndex("image_uri")));
					localFile.setLongitude(fLongitude);
					localFile.setLatitude(fLatitude);
					localFile.setDateStr(cursor.getString(cursor
							.getColumnIndex("date")));
					addresDateList.add(localFile);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return addresDateList;
	}

	/**
	 * 根据图片id查询是否存在所有图片表中
	 */
	public int isExistInTab_all_img(int imageId) {
		// Returns the stored id, or 0 when no row matches; initImage treats any non-zero result as
		// already present.
		int mediaId = 0;
		Cursor cursor = db.rawQuery("select image_id from Tab_all_img where image_id="
				+ imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			mediaId = cursor.getInt(cursor.getColumnIndex("image_id"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return mediaId;
	}

	/**
	 * 根据图片mediaId查询地址和时间
	 */
	public LocalFile getOneImgAllDataByImageid(int imageId) {
		// Returns null when no row matches. Address columns come back as stored, so a "null" text
		// written by updateAddrInfoByMediaId stays that text rather than becoming a Java null.
		LocalFile localFile = null;
		Cursor cursor = db.rawQuery(
				"select * from Tab_all_img where image_id=" + imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			localFile = new LocalFile();
			String imgUri = cursor.getString(cursor
					.getColumnIndex("image_uri"));
			float latitude = cursor.getFloat(cursor
					.getColumnIndex("latitude"));
			float longitude = cursor.getFloat(cursor
					.getColumnIndex("longitude"));
			String dateStr = cursor.getString(cursor
					.getColumnIndex("date"));
			String city =  cursor.getString(cursor
					.getColumnIndex("city"));
			String district = cursor.getString(cursor
					.getColumnIndex("district"));
			String township = cursor.getString(cursor
					.getColumnIndex("township"));
			String label2023Str = cursor.getString(cursor
					.getColumnIndex("label_2023"));

			localFile.setMediaID(imageId);
			localFile.setOriginalUri(imgUri);
			localFile.setLatitude(latitude);
			localFile.setLongitude(longitude);
			localFile.setDateStr(dateStr);
			localFile.setCity(city);
			localFile.setDistrict(district);
			localFile.setTownship(township);
			localFile.setLabel2023(label2023Str);
		}
		cursor.close();
		return localFile;
	}

	/**
	 * 根据图片id查询标签和日期经纬度
	 * 
	 * @param imageId
	 */
	public LocalFile getLabelDateGps(int imageId) {
		// Returns the face_id and address columns along with the date, coordinates and top label;
		// null when the id is unknown.
		LocalFile localFile = null;
		Cursor cursor = db.rawQuery(
				"select image_uri,longitude,latitude,date,"
						+ "face_id,label_2023,address from Tab_all_img"
						+ " where image_id=" + imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			localFile = new LocalFile();
			String imgUri = cursor.getString(cursor
					.getColumnIndex("image_uri"));
			float fLongitude = cursor.getFloat(cursor
					.getColumnIndex("longitude"));
			float fLatitude = cursor.getFloat(cursor
					.getColumnIndex("latitude"));
			String dateStr = cursor.getString(cursor
					.getColumnIndex("date"));
			String faceId = cursor.getString(cursor
					.getColumnIndex("face_id"));
			String label2023Str = cursor.getString(cursor
					.getColumnIndex("label_2023"));
			String address = cursor.getString(cursor
					.getColumnIndex("address"));

			localFile.setMediaID(imageId);
			localFile.setOriginalUri(imgUri);
			localFile.setLongitude(fLongitude);
			localFile.setLatitude(fLatitude);
			localFile.setDateStr(dateStr);
			localFile.setFaceId(faceId);
			localFile.setLabel2023(label2023Str);
			localFile.setAddress(address);
		}
		cursor.close();
		return localFile;
	}

	/**
	 * 将所有的图片地址信息更新到数据中
	 */
	public void updateAllImgAddrInfo(List<LocalFile> localFileList) {
		// Same update as updateAddrInfoByMediaId, but the whole list runs in one transaction, so
		// the batch commits once.
		db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();
		for (LocalFile localFile : localFileList) {
			db.execSQL("update Tab_all_img set province=?,city=?,district=?,"
					+ "township=?,street=?,address=? where image_id=?",
					new Object[] { String.valueOf(localFile.getProvince()),
							String.valueOf(localFile.getCity()),
							String.valueOf(localFile.getDistrict()),
							String.valueOf(localFile.getTownship()),
							String.valueOf(localFile.getStreet()),
							String.valueOf(localFile.getAddress()),
							localFile.getMediaID() });
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 更新数据库每一张图片的地址信息
	 *
	 * @param localFile
	 */
	public void updateAddrInfoByMediaId(final LocalFile localFile) {
		// Each call reassigns the shared db field and wraps its single update in its own
		// transaction.
		db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("update Tab_all_img set province=?,city=?,district=?,"
				+ "township=?,street=?,address=? where image_id=?",
				new Object[] { String.valueOf(localFile.getProvince()),
						String.valueOf(localFile.getCity()),
						String.valueOf(localFile.getDistrict()),
						String.valueOf(localFile.getTownship()),
						String.valueOf(localFile.getStreet()),
						String.valueOf(localFile.getAddress()),
						localFile.getMediaID() });
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Query all images labelled male, female, old, child or group.
	 */

	public List<LocalFile> queryAllFaceImg() {
		List<LocalFile> uniqFacePathList = new ArrayList<>();
		// DISTINCT on id and uri, so an image tagged with several of these labels is listed once.
		Cursor cursor = db
				.rawQuery("select DISTINCT image_id,image_uri from Tab_label_59 where label_59 IN('男士','女士','老人','小孩','群像')",
						null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				int imgId = cursor.getInt(cursor.getColumnIndex("image_id"));
				String imgUriStr = cursor.getString(cursor.getColumnIndex("image_uri"));

				localFile.setMediaID(imgId);
				localFile.setOriginalUri(imgUriStr);
				uniqFacePathList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return uniqFacePathList;
	}

	/**
	 * 添加图片的faceId
	 *
	 * @param faceId
	 */
	public void addFaceId(int imageId, String faceId) {
		db = mDatabaseHelper.getWritableDatabase();
		// String.valueOf stores a null faceId as the text "null", which queryAllFaceIds then
		// counts as a face id because the column is not NULL.
		db.execSQL("update Tab_all_img set face_id = ? where image_id="
				+ imageId, new Object[] { String.valueOf(faceId) });
	}

	/**
	 * Inserts a row with only the uri and faceId; image_id is given by SQLite.
	 */
	public void insertFaceIdUri(String uriStr, String faceId) {
		db = mDatabaseHelper.getWritableDatabase();
		db.execSQL("insert into Tab_all_img(image_uri,face_id) values(?,?)",
				new Object[] { uriStr, faceId });
	}

	/**
	 * 查询所有有faceId的图片
	 */
	public List<LocalFile> queryAllFaceIds() {
		List<LocalFile> faceIdList = new ArrayList<>();
		// Includes rows created by insertFaceIdUri as well as catalogued images.
		Cursor cursor = db.rawQuery(
				"select image_id,image_uri,face_id from Tab_all_img where face_id is not null", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
				String imgUriStr = cursor.getString(cursor.getColumnIndex("image_uri"));
				String faceId = cursor.getString(cursor.getColumnIndex("face_id"));

				localFile.setMediaID(imageId);
				localFile.setOriginalUri(imgUriStr);
				localFile.setFaceId(faceId);
				faceIdList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return faceIdList;
	}


	public String queryFaceId(int imageId) {
		// Null when no row matches.
		String faceId = null;
		Cursor cursor = db
				.rawQuery(
						"select face_id from Tab_all_img where image_id=" + imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			faceId = cursor.getString(cursor.getColumnIndex("face_id"));
		}
		cursor.close();
		return faceId;
	}

	public void updateSelfieImgId(int isSelfie, int imageId) {
		db = mDatabaseHelper.getWritableDatabase();
		// The value is stored as given; getAllSelfieList(1) later selects the rows set to 1.
		db.execSQL("update Tab_all_img set is_selfie = " + isSelfie
				+ " where image_id = " + imageId);
	}

	public void clearAllSelfie() {
		// Only rows currently at 1 are reset. Concatenating null builds "is_selfie = null" in the
		// SQL, which sets the column to SQL NULL.
		List<LocalFile> allSelfieList = getAllSelfieList(1);
		int imgId = 0;
		db = mDatabaseHelper.getWritableDatabase();
		for (int i = 0; i < allSelfieList.size(); i++) {
			imgId = allSelfieList.get(i).getMediaID();
			db.execSQL("update Tab_all_img set is_selfie = " + null
					+ " where image_id = " + imgId);
		}
	}

	/**
	 * Rows come back ordered by the date column as stored, the EXIF datetime text taken during
	 * classification.
	 */
	public List<LocalFile> getAllSelfieList(int isSelfie) {
		List<LocalFile> selfieList = new ArrayList<>();
		Cursor cursor = db.rawQuery(
				"select image_id,image_uri,date from Tab_all_img "
						+ "where is_selfie= " + isSelfie + " order by date DESC", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
				String imgUriStr = cursor.getString(cursor.getColumnIndex("image_uri"));
				String imgDateStr = cursor.getString(cursor.getColumnIndex("date"));
				localFile.setMediaID(imageId);
				localFile.setOriginalUri(imgUriStr);
				localFile.setDateStr(imgDateStr);
				selfieList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return selfieList;
	}


	public int queryIsSelfie(int imageId) {
		// Stays 0 when no row matches.
		int isSelfie = 0;
		Cursor cursor = db
				.rawQuery(
						"select is_selfie from Tab_all_img where image_id="
								+ imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			isSelfie = cursor.getInt(cursor.getColumnIndex("is_selfie"));
		}
		cursor.close();
		return isSelfie;
	}

	public String getSelfieDate(int imageId) {
		String dateStr = null;
		Cursor cursor = db
				.rawQuery("select date from Tab_all_img where image_id="
						+ imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			dateStr = cursor.getString(cursor.getColumnIndex("date"));
		}
		cursor.close();
		return dateStr;
	}

	/**
	 * One entry per Tab_label_59 row for this image, in table order.
	 */
	public List<String> getLabel59(int imageId) {
		List<String> label59List = new ArrayList<>();
		Cursor cursor = db
				.rawQuery("select label_59 from "
						+ "Tab_label_59 where image_id=" + imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				String label59Str = cursor.getString(cursor
						.getColumnIndex("label_59"));
				label59List.add(label59Str);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return label59List;
	}


	public LocalFile getFaceFeature(int imageId) {
		// Returns only the first face row; an image with several faces has more rows, which
		// getFaceCountId lists.
		LocalFile localFile = null;
		Cursor cursor = db
				.rawQuery(
						"select face_count_id,face_feature,face_bbox,"
								+ "image_uri from Tab_face_feature where image_id="
								+ imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			localFile = new LocalFile();
			String faceCountId = cursor.getString(cursor
					.getColumnIndex("face_count_id"));
			String faceFeatureStr = cursor.getString(cursor
					.getColumnIndex("face_feature"));
			String faceBboxStr = cursor.getString(cursor
					.getColumnIndex("face_bbox"));
			String imgUriStr = cursor.getString(cursor
					.getColumnIndex("image_uri"));
			localFile.setFaceCountId(faceCountId);
			localFile.setFaceFeature(faceFeatureStr);
			localFile.setFaceBbox(faceBboxStr);
			localFile.setOriginalUri(imgUriStr);
		}
		cursor.close();
		return localFile;
	}

	/**
	 * 删除特征表中相应图片的人脸特征
	 *
	 * @param imgId
	 */
	public void deleteImgFromFeature(int imgId) {
		db = mDatabaseHelper.getWritableDatabase();
		// Removes every face row for this image id.
		db.execSQL("delete from Tab_face_feature where image_id = " + imgId);
	}

	/**
	 * 查询人脸特征表所有人脸特征
	 */
	public List<LocalFile> getAllFaceFeature() {
		// Copies every face row, with its id column, into its own LocalFile; each row is one face.
		List<LocalFile> allFaceFeatureList = new ArrayList<>();
		final Cursor cursor = db.rawQuery(
				"select * from Tab_face_feature", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				String faceCountId = cursor.getString(cursor
						.getColumnIndex("face_count_id"));
				String faceFeatureStr = cursor.getString(cursor
						.getColumnIndex("face_feature"));
				String faceBboxStr = cursor.getString(cursor
						.getColumnIndex("face_bbox"));
				int mediaId = cursor
						.getInt(cursor.getColumnIndex("image_id"));
				String imgUriStr = cursor.getString(cursor
						.getColumnIndex("image_uri"));
				localFile.setId(id);
				localFile.setFaceCountId(faceCountId);
				localFile.setFaceFeature(faceFeatureStr);
				localFile.setFaceBbox(faceBboxStr);
				localFile.setMediaID(mediaId);
				localFile.setOriginalUri(imgUriStr);
				allFaceFeatureList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return allFaceFeatureList;
	}

	public List<LocalFile> getAllFacePath() {
		List<LocalFile> allFacePathList = new ArrayList<>();
		// DISTINCT over id and uri, so an image with several faces appears once, highest image_id
		// first.
		final Cursor cursor = db.rawQuery("select DISTINCT"
				+ " image_id,image_uri from Tab_face_feature "
				+ "order by image_id DESC", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				LocalFile localFile = new LocalFile();
				int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
				String imgUriStr = cursor.getString(cursor
						.getColumnIndex("image_uri"));
				localFile.setMediaID(imageId);
				localFile.setOriginalUri(imgUriStr);
				allFacePathList.add(localFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return allFacePathList;
	}


	/**
	 * 根据FaceCountId在人脸特征表中查询人脸特征
	 *
	 * @param faceCountId
	 */
	public LocalFile getOneFaceFeature(String faceCountId) {
		LocalFile localFile = null;
		// Bound as a parameter; String.valueOf turns a null faceCountId into "null", which matches
		// only a row storing that text.
		Cursor cursor = db
				.rawQuery(
						"select id,face_feature from Tab_face_feature "
								+ "where face_count_id = ? ",
						new String[] { String.valueOf(faceCountId) });
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			localFile = new LocalFile();
			localFile.setFaceFeature(cursor.getString(cursor
					.getColumnIndex("face_feature")));
			localFile.setId(cursor.getInt(cursor.getColumnIndex("id")));
		}
		cursor.close();
		return localFile;
	}
	public LocalFile getOneFaceFeatureById(int id) {
		// Null when no face row has this id.
		LocalFile localFile = null;
		Cursor cursor = db
				.rawQuery(
						"select face_feature,image_id,image_uri from Tab_face_feature where id=" + id, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			localFile = new LocalFile();
			localFile.setFaceFeature(cursor.getString(cursor
					.getColumnIndex("face_feature")));
			localFile.setMediaID(cursor.getInt(cursor.getColumnIndex("image_id")));
			localFile.setOriginalUri(cursor.getString(cursor
					.getColumnIndex("image_uri")));
		}
		cursor.close();
		return localFile;
	}

	public List<String> getFaceCountId(int imageId) {
		List<String> faceCountIds = new ArrayList<>();
		// All face count ids for one image, one per face row.
		Cursor cursor = db
				.rawQuery(
						"select face_count_id from Tab_face_feature "
								+ "where image_id=" + imageId, null);
		if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
			do {
				String faceCountId = cursor.getString(cursor
						.getColumnIndex("face_count_id"));
				faceCountIds.add(faceCountId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return faceCountIds;
	}

	/**
	 * 更新人脸特征表中该特征值是否属于自拍
	 *
	 * @param isSelfie
	 * @param id
	 */
	public void updateSelfieImg(int isSelfie, int id) {
		db = mDatabaseHelper.getWritableDatabase();
		// Sets is_selfie on a face row by its id. This flag is separate from the per-image one in
		// Tab_all_img that updateSelfieImgId writes.
		db.execSQL("update Tab_face_feature set is_selfie = " + isSelfie
				+ " where id = " + id);
	}

}
