/*
 * Turns Android bitmaps into packed three-bytes-per-pixel buffers and hands them to native
 * Predictor models: a 299x299 classifier for whole images and an 80x80 age model for face crops.
 * The classification paths scale each image to 299x299 and feed one buffer, or a batch of buffers,
 * to forward or forwardMultiThread. The face paths first shrink the image so its shorter side is
 * 576 and run alsania_detect on that copy. They then map the returned rectangles back to full-size
 * coordinates through the shared static scaleRatio, crop each face from the full-size pixels and
 * scale it to 80x80, giving buffers sized for the age methods.
 */
package com.alsania.imageclassify.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.alsania.imageclassify.application.PredictApplication;
import com.lib.alsania.Predictor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Predict helper, for single/multi-image recognizing/age detecting etc.
 * 
 */
public class PredictUtils {

	private static final String TAG = "predict_utils";

	/**
	 * Input side of the classifier; one packed image is 299*299*3 = 268203 bytes.
	 */
	static final int DESIRED_SIDE = 299;
	/**
	 * Intermediate square size that processBitmap passes through before reaching DESIRED_SIDE.
	 */
	static final int SHORTER_SIDE = 384;

	/**
	 * Side of the face crops for the age model; one packed crop is 80*80*3 = 19200 bytes.
	 */
	static final int SIDE_FOR_AGE = 80;

	/**
	 * Target length of the shorter side of the image given to alsania_detect.
	 */
	static final int SHORTER_SIDE_FOR_DETECTION = 576;

	/**
	 * Full-size pixels per detection pixel, written by processBitmapForDet and read when scaling
	 * rectangles; one static value is shared by every call, so each resize has to come right
	 * before the detection it belongs to.
	 */
	private static float scaleRatio = 1.0f;
	private static final int INPUT_299 = DESIRED_SIDE * DESIRED_SIDE * 3;
	private static final int INPUT_224 = 224 * 224 * 3;
	private static final int INPUT_112 = 112 * 112 * 3;

	private PredictUtils() {
	}

	/**
	 * Classifies one bitmap into resultArr. The forward call is told the buffer is 299x299 with 3
	 * channels, so the bitmap is expected to be that size already, with 4 bytes per pixel, as
	 * processBitmap returns.
	 */
	public static void identifyImage(Bitmap origImg, float[] resultArr) {
		long t_start = System.currentTimeMillis();
		ByteBuffer dst = ByteBuffer.allocate(origImg.getByteCount());
		origImg.copyPixelsToBuffer(dst);
		byte[] temp_bytes = dst.array();

		byte[] bytes = new byte[temp_bytes.length / 4 * 3];
		Log.i(TAG, "The length of bytes[]:" + Integer.toString(temp_bytes.length));
		// Keeps the first three bytes of each 4-byte pixel in reversed order and drops the fourth;
		// pixel p lands at offset p*3.
		for (int i = 0; i < temp_bytes.length; i = i + 4) {
			bytes[i / 4 * 3 + 0] = (byte) (temp_bytes[i + 2] & 0xFF);
			bytes[i / 4 * 3 + 1] = (byte) (temp_bytes[i + 1] & 0xFF);
			bytes[i / 4 * 3 + 2] = (byte) (temp_bytes[i + 0] & 0xFF);
		}

		long t_end = System.currentTimeMillis();
		Log.e(TAG, "Change into array consumed: " + (t_end - t_start) + "ms");
		Predictor handle = PredictApplication.getPredictor();
		handle.forward(bytes, DESIRED_SIDE, DESIRED_SIDE, 3, resultArr);
	}

	/**
	 * Decodes, scales and packs every path into one batch, then runs the classifier once on all of
	 * them. prev_cnt and total only feed the progress text, so a caller that splits a larger job
	 * across calls passes how many images were already done.
	 */
	public static void IdentifyImageMulti(List<String> paths,
			float[] resultArr, int prev_cnt, int total,
			PredictApplication context) {

		Predictor handle = PredictApplication.getPredictor();
		Log.i(TAG, "Begin to process image.");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int pic_num = paths.size();
		Log.i(TAG, "Picture num:" + pic_num);

		long process_img_start = System.currentTimeMillis();
		byte[] input_data = new byte[paths.size() * INPUT_299];
		for (int i = 0; i < paths.size(); i++) {
			// broadcast count and total
			Intent intent = new Intent();
			intent.setAction("com.alsania.imageclassify");
			// Progress text; for example, prev_cnt 10 and total 50 give 11/50 for the first image.
			intent.putExtra("count", prev_cnt + i + 1 + "/" + total);
			context.sendBroadcast(intent);

			Bitmap origImg = BitmapFactory.decodeFile(paths.get(i), options);
			// An undecodable file ends the call before forwardMultiThread runs, so resultArr is
			// left untouched for the whole batch.
			if (origImg == null) {
				return;
			}

			Bitmap scaledImg = processBitmap(origImg);

			if (origImg != null) {
				origImg.recycle();
			}

			ByteBuffer dst = ByteBuffer.allocate(scaledImg.getByteCount());
			scaledImg.copyPixelsToBuffer(dst);
			byte[] temp_bytes = dst.array();

			// Image i occupies INPUT_299 bytes starting at i*INPUT_299; for example, the second
			// image starts at 268203.
			for (int j = 0; j < temp_bytes.length; j = j + 4) {
				input_data[i * INPUT_299 + j / 4 * 3 + 0] = (byte) (temp_bytes[j + 2] & 0xFF);
				input_data[i * INPUT_299 + j / 4 * 3 + 1] = (byte) (temp_bytes[j + 1] & 0xFF);
				input_data[i * INPUT_299 + j / 4 * 3 + 2] = (byte) (temp_bytes[j + 0] & 0xFF);
			}

			if (scaledImg != null) {
				scaledImg.recycle();
			}
		}

		long process_img_end = System.currentTimeMillis();
		Log.e(TAG, "Process image time eclipse: "
				+ (process_img_end - process_img_start) + " -----");

		Log.i(TAG, "Process image done.");
		long start = System.currentTimeMillis();
		// pic_num tells the native side how many consecutive 299x299x3 images input_data holds.
		handle.forwardMultiThread(input_data, DESIRED_SIDE, DESIRED_SIDE, 3,
				resultArr, pic_num, 4);
		long end = System.currentTimeMillis();
		Log.e(TAG, "Forward time eclipse: " + (end - start) + " ------");

	}

	/**
	 * Finds faces in one bitmap and returns one 80x80, 3-byte-per-pixel buffer per face, or null
	 * when nothing is found or a crop cannot become a bitmap. origImg is not recycled here.
	 */
	public static ArrayList<byte[]> detectImageFace(Bitmap origImg) {

		int origHeight = origImg.getHeight();
		int origWidth = origImg.getWidth();
		int origSize = origImg.getByteCount();

		Bitmap resizedDetImg = processBitmapForDet(origImg);

		ArrayList<byte[]> byteArray = new ArrayList<byte[]>();

		int sizeValue = resizedDetImg.getByteCount();
		int heightValue = resizedDetImg.getHeight();
		int widthValue = resizedDetImg.getWidth();

		Log.e(TAG, "Height, width: " + heightValue + "   " + widthValue);
		ByteBuffer dst = ByteBuffer.allocate(origSize);
		origImg.copyPixelsToBuffer(dst);
		byte[] orig_bytes = dst.array();
		// Full-size pixels, used only as the source for the face crops.
		byte[] bytes = new byte[orig_bytes.length / 4 * 3];

		for (int i = 0; i < orig_bytes.length; i = i + 4) {
			bytes[i / 4 * 3 + 0] = orig_bytes[i + 2];
			bytes[i / 4 * 3 + 1] = orig_bytes[i + 1];
			bytes[i / 4 * 3 + 2] = orig_bytes[i + 0];
		}

		ByteBuffer dst_ = ByteBuffer.allocate(sizeValue);
		resizedDetImg.copyPixelsToBuffer(dst_);
		byte[] temp_bytes = dst_.array();

		// Detection-size pixels, the only input alsania_detect sees.
		byte[] bytes_ = new byte[temp_bytes.length / 4 * 3];
		for (int i = 0; i < temp_bytes.length; i = i + 4) {
			bytes_[i / 4 * 3 + 0] = temp_bytes[i + 2];
			bytes_[i / 4 * 3 + 1] = temp_bytes[i + 1];
			bytes_[i / 4 * 3 + 2] = temp_bytes[i + 0];
		}
		int[] noProcessimg = Predictor.alsania_detect(heightValue, widthValue,
				3, bytes_);

		// An empty result means no faces were found.
		if (noProcessimg.length == 0) {
			Log.e(TAG, "rects is null");
			return null;
		}

		Log.e(TAG, "Begin to log:");
		// These four reads assume that at least one full rectangle was returned.
		Log.e(TAG, "rects:" + noProcessimg[0]);
		Log.e(TAG, "rects:" + noProcessimg[1]);
		Log.e(TAG, "rects:" + noProcessimg[2]);
		Log.e(TAG, "rects:" + noProcessimg[3]);

		// Maps each coordinate back to the full-size image. For example, a 1152x2048 original is
		// detected at 576x1024, so scaleRatio is 2.0 and 100 becomes 200; the cast truncates
		// toward zero.
		for (int i = 0; i < noProcessimg.length; i++) {
			Log.i(TAG, "Scale ratio: " + scaleRatio);
			float tmp = noProcessimg[i] * scaleRatio;
			noProcessimg[i] = (int) tmp;
		}

		// crop each face, and save the following images
		for (int j = 0; j < noProcessimg.length / 4; j++) {
			// Square crop whose side is the rect width (third minus first value); the second value
			// is the top row. Rows are read with origWidth as the stride; rows below the image stay
			// black.
			int eva = noProcessimg[j * 4 + 2] - noProcessimg[j * 4];
			Log.i(TAG, "Detect face width: " + eva);
			byte[] face_area = new byte[eva * eva * 3];
			// The row index is bounded by origHeight; the column range comes straight from the
			// rectangle.
			for (int i = 0; i < eva && noProcessimg[j * 4 + 1] + i < origHeight; i++) {
				for (int k = 0; k < (eva * 3); k = k + 3) {
					// Reverses the three bytes once more, so the crop holds the bitmap's own first
					// three pixel bytes in their original order.
					face_area[i * eva * 3 + k + 0] = bytes[(noProcessimg[j * 4 + 1] + i)
							* origWidth * 3 + noProcessimg[j * 4] * 3 + k + 2];

					face_area[i * eva * 3 + k + 1] = bytes[(noProcessimg[j * 4 + 1] + i)
							* origWidth * 3 + noProcessimg[j * 4] * 3 + k + 1];

					face_area[i * eva * 3 + k + 2] = bytes[(noProcessimg[j * 4 + 1] + i)
							* origWidth * 3 + noProcessimg[j * 4] * 3 + k + 0];
				}
			}

			int[] pixel = new int[eva * eva];
			for (int i = 0; i < pixel.length; i++) {
				int a = 0xFF000000; // A
				// The mask drops the sign bits that a negative byte brings in: byte 0xFF shifted
				// by 16 gives 0xFFFF0000, which is masked to 0x00FF0000.
				int r = ((face_area[i * 3]) << 16) & 0x00FF0000; // R
				int g = ((face_area[i * 3 + 1]) << 8) & 0x0000FF00; // G
				int b = face_area[i * 3 + 2] & 0x000000FF; // B
				pixel[i] = a | r | g | b;
			}

			Bitmap b = null;
			int height = eva;
			int width = eva;
			try {
				b = Bitmap.createBitmap(pixel, 0, width, width, height,
						Bitmap.Config.ARGB_8888);
			} catch (Exception ex) {
				// Any failure here abandons the whole call and discards the faces already
				// collected.
				return null;
			}

			// Scales the crop to 80x80 whatever its side, so at 4 bytes per pixel each buffer
			// below is 19200 bytes.
			Bitmap processImg = processBitmapForAge(b);
			int size = processImg.getByteCount();
			int height_ = processImg.getHeight();
			int width_ = processImg.getWidth();
			Log.e(TAG, "height: " + height_);
			Log.e(TAG, "width: " + width_);

			ByteBuffer dst1 = ByteBuffer.allocate(size);
			processImg.copyPixelsToBuffer(dst1);
			byte[] temp = dst1.array();
			Log.e(TAG, "bytes.length: " + temp.length);
			byte[] img_buf = new byte[temp.length / 4 * 3];
			for (int i = 0; i < temp.length; i = i + 4) {
				img_buf[i / 4 * 3 + 0] = temp[i + 2];
				img_buf[i / 4 * 3 + 1] = temp[i + 1];
				img_buf[i / 4 * 3 + 2] = temp[i + 0];
			}
			byteArray.add(img_buf);
		}
		return byteArray;
	}

	/**
	 * Runs the same face pipeline over many files and returns a map from each path to its face
	 * buffers. Files that fail to decode or contain no faces get no entry, and a repeated path
	 * that yields faces again replaces its earlier entry.
	 */
	public static Map<String, ArrayList<byte[]>> detectFaceMulti(
			ArrayList<String> paths) {

		Map<String, ArrayList<byte[]>> rtnMap = new HashMap<String, ArrayList<byte[]>>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		int pic_num = paths.size();
		Log.i(TAG, "Picture num for face detect :" + pic_num);
		for (int count = 0; count < paths.size(); count++) {
			Bitmap origImg = BitmapFactory.decodeFile(paths.get(count), options);
			if (origImg != null) {

				int origHeight = origImg.getHeight();
				int origWidth = origImg.getWidth();
				int origSize = origImg.getByteCount();

				Bitmap resizedDetImg = processBitmapForDet(origImg);
				int sizeValue = resizedDetImg.getByteCount();
				int heightValue = resizedDetImg.getHeight();
				int widthValue = resizedDetImg.getWidth();

				ByteBuffer dst = ByteBuffer.allocate(origSize);
				origImg.copyPixelsToBuffer(dst);
				byte[] orig_bytes = dst.array();
				byte[] bytes = new byte[orig_bytes.length / 4 * 3];

				for (int i = 0; i < orig_bytes.length; i = i + 4) {
					bytes[i / 4 * 3 + 0] = orig_bytes[i + 2];
					bytes[i / 4 * 3 + 1] = orig_bytes[i + 1];
					bytes[i / 4 * 3 + 2] = orig_bytes[i + 0];
				}

				ByteBuffer dst_ = ByteBuffer.allocate(sizeValue);
				resizedDetImg.copyPixelsToBuffer(dst_);
				byte[] temp_bytes = dst_.array();

				byte[] bytes_ = new byte[temp_bytes.length / 4 * 3];
				for (int i = 0; i < temp_bytes.length; i = i + 4) {
					bytes_[i / 4 * 3 + 0] = temp_bytes[i + 2];
					bytes_[i / 4 * 3 + 1] = temp_bytes[i + 1];
					bytes_[i / 4 * 3 + 2] = temp_bytes[i + 0];
				}

				if (origImg != null) {
					// Recycled once its pixels are in orig_bytes; only the byte arrays are used
					// afterward.
					origImg.recycle();
				}

				int[] noProcessimg = Predictor.alsania_detect(heightValue,
						widthValue, 3, bytes_);

				ArrayList<byte[]> byteArray = new ArrayList<byte[]>();
				if (noProcessimg.length == 0) {
					Log.e(TAG, "rects is null");
				} else {
					for (int i = 0; i < noProcessimg.length; i++) {
						float tmp = noProcessimg[i] * scaleRatio;
						noProcessimg[i] = (int) tmp;
					}

					// crop each face, and save the following images
					for (int j = 0; j < noProcessimg.length / 4; j++) {
						int eva = noProcessimg[j * 4 + 2] - noProcessimg[j * 4];
						byte[] face_area = new byte[eva * eva * 3];
						for (int i = 0; i < eva && noProcessimg[j * 4 + 1] + i < origHeight; i++) {
							for (int k = 0; k < (eva * 3); k = k + 3) {
								face_area[i * eva * 3 + k + 0] = bytes[(noProcessimg[j * 4 + 1] + i)
										* origWidth
										* 3
										+ noProcessimg[j * 4]
										* 3
										+ k
										+ 2];

								face_area[i * eva * 3 + k + 1] = bytes[(noProcessimg[j * 4 + 1] + i)
										* origWidth
										* 3
										+ noProcessimg[j * 4]
										* 3
										+ k
										+ 1];

								face_area[i * eva * 3 + k + 2] = bytes[(noProcessimg[j * 4 + 1] + i)
										* origWidth
										* 3
										+ noProcessimg[j * 4]
										* 3
										+ k
										+ 0];
							}
						}

						int[] pixel = new int[eva * eva];
						for (int i = 0; i < pixel.length; i++) {
							int a = 0xFF000000; // A
							int r = ((face_area[i * 3]) << 16) & 0x00FF0000; // R
							int g = ((face_area[i * 3 + 1]) << 8) & 0x0000FF00; // G
							int b = face_area[i * 3 + 2] & 0x000000FF; // B
							pixel[i] = a | r | g | b;
						}

						Bitmap b = null;
						int height = eva;
						int width = eva;
						try {
							b = Bitmap.createBitmap(pixel, 0, width, width,
									height, Bitmap.Config.ARGB_8888);
						} catch (Exception ex) {
							// Unlike detectImageFace, a failed crop only skips that face.
							continue;
						}

						Bitmap processImg = processBitmapForAge(b);
						int size = processImg.getByteCount();

						ByteBuffer dst1 = ByteBuffer.allocate(size);
						processImg.copyPixelsToBuffer(dst1);
						byte[] temp = dst1.array();

						byte[] img_buf = new byte[temp.length / 4 * 3];
						for (int i = 0; i < temp.length; i = i + 4) {
							img_buf[i / 4 * 3 + 0] = temp[i + 2];
							img_buf[i / 4 * 3 + 1] = temp[i + 1];
							img_buf[i / 4 * 3 + 2] = temp[i + 0];
						}
						byteArray.add(img_buf);
					}
					if (byteArray != null && byteArray.size() > 0) {
						rtnMap.put(paths.get(count), byteArray);
					}
				}
			}
		}
		return rtnMap;
	}

	/**
	 * Runs the age model on one 80x80x3 crop, as produced by the face methods.
	 */
	public static void IdentifyAgeSingle(byte[] img_data, float[] resultArr) {
		Predictor handle = PredictApplication.getPredictorAge();
		handle.forward(img_data, SIDE_FOR_AGE, SIDE_FOR_AGE, 3, resultArr);
		return;
	}

	/**
	 * img_data_group holds size crops back to back at 19200 bytes each; for example, 3 faces take
	 * 57600 bytes.
	 */
	public static void IdentifyAgeMulti(byte[] img_data_group, int size,
			float[] resultArr) {

		Predictor handle = PredictApplication.getPredictorAge();
		handle.forwardMultiThread(img_data_group, SIDE_FOR_AGE, SIDE_FOR_AGE,
				3, resultArr, size, 4);
		return;
	}

	/**
	 * Stretches to a 384x384 square, then to 299x299, ignoring aspect ratio; neither step uses
	 * filtering.
	 */
	public static Bitmap processBitmap(Bitmap bm) {
		int desiredWidth = SHORTER_SIDE;
		int desiredHeight = SHORTER_SIDE;

		Bitmap temp = Bitmap.createScaledBitmap(bm, desiredWidth, desiredHeight,
				false);
		bm = Bitmap.createScaledBitmap(temp, DESIRED_SIDE, DESIRED_SIDE, false);

		return bm;
	}

	/**
	 * Scales so the shorter side is 576 while the longer side keeps the aspect ratio, and records
	 * scaleRatio. For example, 2048x1152 gives 1024x576 and a scaleRatio of 2.0; a square image
	 * takes the else branch and becomes 576x576.
	 */
	protected static Bitmap processBitmapForDet(Bitmap bm) {

		int originWidth = bm.getWidth();
		int originHeight = bm.getHeight();

		int desiredWidth = SHORTER_SIDE_FOR_DETECTION;
		int desiredHeight = SHORTER_SIDE_FOR_DETECTION;

		if (originWidth < originHeight) {
			desiredHeight = (int) (((float) originHeight / originWidth) * desiredWidth);
			scaleRatio = (float) originWidth / SHORTER_SIDE_FOR_DETECTION;
		} else {
			desiredWidth = (int) (((float) originWidth / originHeight) * desiredHeight);
			scaleRatio = (float) originHeight / SHORTER_SIDE_FOR_DETECTION;
		}

		Bitmap temp = Bitmap.createScaledBitmap(bm, desiredWidth, desiredHeight,
				false);

		return temp;

	}

	/**
	 * Forces any crop to 80x80 without filtering.
	 */
	protected static Bitmap processBitmapForAge(Bitmap bm) {

		Bitmap temp = Bitmap.createScaledBitmap(bm, SIDE_FOR_AGE, SIDE_FOR_AGE,
				false);

		return temp;
	}

}
