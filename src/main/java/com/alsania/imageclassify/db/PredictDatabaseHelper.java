/*
 * Defines the SQLite schema for a local photo index: one table with a row per image holding its
 * metadata and place fields, two tables of per-image label rows, a favourites table, and a table
 * of per-face feature rows. Every table repeats the image id, image uri, thumbnail uri and
 * orientation columns, so each can be read on its own without a join. The column and table names
 * are public constants, so other code can build queries and content values against the same
 * strings. onCreate runs the five create statements when the database file is first made.
 */
package com.alsania.imageclassify.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper uses the name and version passed to the constructor to pick the database file
 * and to decide, on first open, whether onCreate or onUpgrade runs.
 */
public class PredictDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "PredictDatabaseHelper";

    private Context mContext;
    /**
     * 全部照片表名
     */
    public static final String TAB_ALL_IMG  = "Tab_all_img";
    /**
     * Shared column names: image_id, image_uri, thumb_uri and orientation appear in every table
     * below, and the remaining names are used by Tab_all_img, with some also in Tab_face_feature.
     */
    public static final String PHOTO_IMAGE_ID = "image_id";
    public static final String PHOTO_IMAGE_URI = "image_uri";
    public static final String PHOTO_THUMB_URI = "thumb_uri";
    public static final String PHOTO_ORIENTATION = "orientation";
    public static final String PHOTO_LONGITUDE = "longitude";
    public static final String PHOTO_LATITUDE = "latitude";
    public static final String PHOTO_DATE = "date";
    public static final String PHOTO_FACE_ID = "face_id";
    public static final String PHOTO_IS_SELFIE = "is_selfie";
    public static final String PHOTO_LABEL_2023 = "label_2023";
    public static final String PHOTO_PROVINCE = "province";
    public static final String PHOTO_CITY = "city";
    public static final String PHOTO_DISTRICT = "district";
    public static final String PHOTO_TOWNSHIP = "township";
    public static final String PHOTO_STREET = "street";
    public static final String PHOTO_ADDRESS = "address";
    public static final String PHOTO_COUNTRY = "country";

    /**
     * Here image_id is declared "integer primary key", so in SQLite it becomes the rowid: each
     * image id can occur only once, and inserting a second row with the same id fails instead of
     * adding a duplicate.
     */
    public static final String CREATE_TAB_ALL_IMG = "create table if not exists " +
            TAB_ALL_IMG +
            " (" +
            PHOTO_IMAGE_ID + " integer primary key, " +
            PHOTO_IMAGE_URI + " text, " +
            PHOTO_THUMB_URI + " text, " +
            PHOTO_ORIENTATION + " integer, " +
            PHOTO_LONGITUDE + " real, " +
            PHOTO_LATITUDE + " real, " +
            PHOTO_DATE + " text," +
            PHOTO_FACE_ID + " text," +
            PHOTO_IS_SELFIE + " integer," +
            PHOTO_LABEL_2023 + " text," +
            PHOTO_PROVINCE + " text," +
            PHOTO_CITY + " text," +
            PHOTO_DISTRICT + " text," +
            PHOTO_TOWNSHIP + " text," +
            PHOTO_STREET + " text," +
            PHOTO_ADDRESS + " text," +
            PHOTO_COUNTRY + " text)";

    /**
     * 8类标签表名
     */

    public static final String TAB_LABEL_8 = "Tab_label_8";
    /**
     * Unlike Tab_all_img, rows here get their own autoincrement item_id, and image_id is an
     * ordinary column, so the same image may hold several label rows.
     */
    public static final String CREATE_TAB_LABEL_8 = "create table if not exists " +
            TAB_LABEL_8 +
            " (" +
            "item_id" + " integer primary key autoincrement, " +
            PHOTO_IMAGE_ID + " integer, " +
            PHOTO_IMAGE_URI + " text, " +
            PHOTO_THUMB_URI + " text, " +
            PHOTO_ORIENTATION + " integer, " +
            "label_8" + " text)";
    /**
     * 59类标签表名
     */
    public static final String LABEL59_ITEM_ID = "item_id";
    /**
     * item_id and label_59 are exposed as constants for this table, while the 8-class table writes
     * the same kind of columns as string literals.
     */
    public static final String LABEL59_LABEL_59 = "label_59";
    public static final String TAB_LABEL_59 = "Tab_label_59";
    /**
     * Built the same way as the 8-class table: an autoincrement key, the shared image columns, and
     * one text label column.
     */
    public static final String CREATE_TAB_LABEL_59 = "create table if not exists " +
            TAB_LABEL_59 +
            " (" +
            LABEL59_ITEM_ID + " integer primary key autoincrement, " +
            PHOTO_IMAGE_ID + " integer, " +
            PHOTO_IMAGE_URI + " text, " +
            PHOTO_THUMB_URI + " text, " +
            PHOTO_ORIENTATION + " integer, " +
            LABEL59_LABEL_59 + " text)";

    /**
     * 收藏表名
     */
    public static final String TAB_FAVOURITES = "Tab_favourites";
    public static final String FAV_ID = "fav_id";
    /**
     * Favourites rows are keyed by their own autoincrement fav_id, and nothing in the schema stops
     * the same image_id from being stored twice.
     */
    public static final String CREATE_PHOTO_FAVOURITES = "create table if not exists " +
            TAB_FAVOURITES +
            "(" +
            FAV_ID + " integer primary key autoincrement," +
            PHOTO_IMAGE_ID + " integer," +
            PHOTO_IMAGE_URI + " text," +
            PHOTO_THUMB_URI + " text," +
            PHOTO_ORIENTATION + " integer)";
    /**
     * 人脸特征表
     */
    public static final String TAB_FACE_FEATURE = "Tab_face_feature";
    public static final String FACE_COUNT_ID = "face_count_id";
    public static final String FACE_FEATURE = "face_feature";
    public static final String FACE_BBOX = "face_bbox";
    public static final String FACE_LANDMARKS = "landmarks";
    /**
     * One row per detected face, keyed by an autoincrement id, so an image with several faces has
     * several rows with the same image_id. The feature, box and landmark values are stored as
     * text, and some photo metadata columns are copied from the image table.
     */
    public static final String CREATE_TAB_FACE_FEATURE = "create table if not exists " +
            TAB_FACE_FEATURE +
            "(" +
            "id" + " integer primary key autoincrement, " +
            FACE_COUNT_ID + " text," +
            FACE_FEATURE + " text," +
            FACE_BBOX + " text," +
            FACE_LANDMARKS + " text," +
            PHOTO_IMAGE_ID + " integer," +
            PHOTO_IMAGE_URI + " text," +
            PHOTO_THUMB_URI + " text, " +
            PHOTO_ORIENTATION + " integer, " +
            PHOTO_LONGITUDE + " real, " +
            PHOTO_LATITUDE + " real, " +
            PHOTO_DATE + " text," +
            PHOTO_IS_SELFIE + " integer," +
            PHOTO_LABEL_2023 + " text" +
            ")";

    /**
     * The context is stored, and the name, factory and version go straight to SQLiteOpenHelper.
     */
    public PredictDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                                 int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * None of the tables references another, so the order of the create statements does not affect
     * the result. Each statement uses "if not exists", so running it again leaves an existing
     * table and its rows as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //创建全部图片表
        db.execSQL(CREATE_TAB_ALL_IMG);
        //创建8类标签表
        db.execSQL(CREATE_TAB_LABEL_8);
        //创建59类标签表
        db.execSQL(CREATE_TAB_LABEL_59);
        db.execSQL(CREATE_PHOTO_FAVOURITES);
        //人脸特征表
        db.execSQL(CREATE_TAB_FACE_FEATURE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists Book");
        onCreate(db);
    }
}
