package com.alsania.imageclassify.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Between media store uris and file paths, and the files the camera and the face reader use.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /** The file path of a content uri, read from its _data column; null when there is none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** The media store uri of the image at path, or a file uri when the store does not hold it. */
    public static Uri getUriFromPath(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=?", new String[] { path }, null);
        Uri uri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        return uri != null ? uri : Uri.fromFile(new File(path));
    }

    /**
     * Creates an empty IMG_yyyyMMdd_HHmmss.jpg in the folder dirName of the external storage, as
     * the camera's output.
     */
    public static File createImageFile(String dirName) {
        String photoName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, photoName);
        try {
            // The camera writes into a fresh empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Copies the picture behind uri (a media store photo, a camera file or a file provider's
     * content) to file, since the face reader takes a path. Null when it cannot be read.
     */
    public static File copyToFile(Context context, Uri uri, File file) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
