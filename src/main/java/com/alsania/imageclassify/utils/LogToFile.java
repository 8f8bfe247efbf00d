/*
 * Appends timestamped log lines to one text file per day under a faceLog/Logs folder on external
 * storage. init must run first to set logPath; until then every write only logs an error to logcat
 * and is dropped. The v, d, i, w and e methods each pass a one-letter level to writeToFile, which
 * opens the day's file in append mode for every line and closes it again. delFile removes the file
 * dated SDCARD_LOG_FILE_SAVE_DAYS days back.
 */
package com.alsania.imageclassify.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LogToFile {

    // 日志文件在sdcard中的路径
    private static String logDir ;
    // 输出日志的Tag
    private static String TAG = "LogToFile";

    /**
     * Null until init; writeToFile and delFile both build their paths from it.
     */
    private static String logPath = null;

    // 日志文件的最多保存天数
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 1;

    /**
     * SimpleDateFormat is not thread-safe; both shared formatters are used only inside the static
     * synchronized methods, which share one class lock.
     */
    private static SimpleDateFormat dateFormatFile = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final char VERBOSE = 'v';

    private static final char DEBUG = 'd';

    private static final char INFO = 'i';

    private static final char WARN = 'w';

    private static final char ERROR = 'e';

    /**
     * 初始化目录
     */
    public static void init(Context context) {
        logPath = getFilePath(context)+ "/Logs";
    }

    /**
     * Also stores the result in the static logDir.
     */
    private static String getFilePath(Context context){
        String logDir;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable()) {
            LogToFile.logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "faceLog" ;
            logDir = LogToFile.logDir;
        } else {
            LogToFile.logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "faceLog";
            logDir = LogToFile.logDir;
        }

        return logDir;
    }

    public static void v(String tag, String msg) {
        writeToFile(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        writeToFile(DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        writeToFile(INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        writeToFile(WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        writeToFile(ERROR, tag, msg);
    }

    /**
     * 将日志信息写入文件
     */
    private static synchronized void writeToFile(char type, String tag, String msg) {
        if (null == logPath) {
            Log.e(TAG, "logPath == null ，未初始化LogToFile");
            return;
        }
        // The file name carries the current date, so lines written after midnight go to a new
        // file.
        String fileName = logPath + "/log_" + dateFormatFile.format(new Date())
                + ".log";
       // Each line is date-time, level letter, tag and message, separated by spaces and ended with
       // a newline.
       String log = dateFormat.format(new Date()) + " " + type + " " + tag + " "
                + msg + "\n";// 日志输出格式

        File file = new File(logPath);
        if (!file.exists()) {
            // mkdirs also creates missing parent folders; its result is not checked, so a failure
            // surfaces as the FileNotFoundException below.
            file.mkdirs();
        }
        BufferedWriter bw = null;
        try {
            // Append mode keeps earlier lines of the same day; the stream is closed through bw in
            // finally after each single line.
            FileOutputStream fos = new FileOutputStream(fileName, true);
            bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(log);
        } catch (FileNotFoundException fne) {
            fne.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除指定的日志文件
     */
    public static synchronized void delFile() {
        // Requires init first, since logPath is set there; builds the name dated
        // SDCARD_LOG_FILE_SAVE_DAYS days back, and only that single file is checked.
        String needDelFile = dateFormatFile.format(getDateBefore());
        File dirPath = new File(logPath);
        File file = new File(dirPath, "log_" + needDelFile + ".log");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 得到现在时间前的几天日期，用来得到需要删除的日志文件名
     */
    private static Date getDateBefore() {
        Date nowtime = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nowtime);
        // Lenient Calendar carries underflow into the month, so day 1 minus 1 gives day 0, which
        // becomes the last day of the previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE)
                - SDCARD_LOG_FILE_SAVE_DAYS);
        return now.getTime();
    }
}
