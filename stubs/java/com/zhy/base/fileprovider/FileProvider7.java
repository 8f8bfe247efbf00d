package com.zhy.base.fileprovider;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Stands for FileProvider7, written from its one caller (the photos tab's camera): the URI a
 * camera app may write the file through. From Android 7 on a content URI of the app's file
 * provider, which the manifest declares with the authority "&lt;applicationId&gt;.fileprovider"
 * and the paths of res/xml/file_paths.xml; before that a file URI.
 */
public class FileProvider7 {

    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
