package com.alsania.imageclassify;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app in tests: its media store, its camera app, its launcher and its screen.
 * The media store is Robolectric's FakeMediaProvider (authority "media").
 */
public final class Device {

    private Device() {
    }

    /** Puts a picture into the media store as the phone's scanner would, orientation 0. */
    public static Uri addPhoto(Context context, File picture) {
        return addPhoto(context, picture, 0);
    }

    /**
     * Puts a picture into the media store with its path (_data), date and orientation. The fake
     * provider refuses _data on insert, so the path is set by an update as the scanner does.
     */
    public static Uri addPhoto(Context context, File picture, int orientation) {
        String mime = URLConnection.guessContentTypeFromName(picture.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime != null && mime.startsWith("image/") ? mime : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, picture.lastModified());
        values.put(MediaStore.Images.Media.DATE_MODIFIED, picture.lastModified() / 1000);
        values.put(MediaStore.Images.Media.SIZE, picture.length());
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ContentValues path = new ContentValues();
        path.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
        context.getContentResolver().update(uri, path, null, null);
        return uri;
    }

    /**
     * Answers the ACTION_IMAGE_CAPTURE intent started last: writes the picture to its EXTRA_OUTPUT
     * and delivers RESULT_OK to the activity that asked.
     */
    public static void answerCamera(Activity from, File picture) {
        idle();
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadow.getNextStartedActivityForResult();
        } while (asked != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction()));
        if (asked == null) {
            throw new AssertionError("no camera capture was asked for by " + from.getClass().getSimpleName());
        }
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = "file".equals(output.getScheme())
                    ? new FileOutputStream(output.getPath())
                    : from.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(picture.toPath()));
            } catch (Exception e) {
                throw new AssertionError("camera could not write " + output, e);
            }
        }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /**
     * Starts the launcher activity as the phone does (getLaunchIntentForPackage), with the app's
     * permissions granted.
     */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        forgetFileProviderRoots();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("the manifest declares no launcher activity");
        }
        return open(launch);
    }

    /**
     * start -> agree -> register (the camera answers with the face) -> login (the same face);
     * returns the main screen reached.
     */
    public static Activity registerAndLogin(File face) {
        Activity start = start();
        CheckBox agree = start.findViewById(R.id.cb_select);
        if (!agree.isChecked()) {
            agree.performClick();
        }
        start.findViewById(R.id.btn_register).performClick();
        Activity register = open(next(start, "registering"));
        takePhoto(register, face);
        Intent after = register.isFinishing() ? null : next(register, "registering");
        if (after == null || !after.getComponent().getClassName().endsWith(".LoginActivity")) {
            start.findViewById(R.id.btn_login).performClick();
            idle();
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice != null && notice.isShowing() && notice.findViewById(R.id.btn_confirm) != null) {
                notice.findViewById(R.id.btn_confirm).performClick();
            }
            after = next(start, "logging in");
        }
        Activity login = open(after);
        takePhoto(login, face);
        return open(next(login, "reaching the main screen"));
    }

    /** The visible texts, buttons and list rows of the screen (and of a dialog on it), one per line. */
    public static String screen(Activity activity) {
        idle();
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    /** Builds and shows the activity an intent names. */
    public static Activity open(Intent intent) {
        if (intent == null) {
            throw new AssertionError("no screen opened");
        }
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what the main thread has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until the condition holds (worker threads get up to 20 s). */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The app screen the activity started next, or null; intents for other apps (the camera) are passed over. */
    public static Intent next(Activity from) {
        idle();
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(from.getPackageName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * The app screen started last (waits up to 10 s for worker threads), or fails with the last
     * toast. Intents for other apps (the camera) are passed over.
     */
    private static Intent next(Activity from, String doing) {
        for (int i = 0; i < 200; i++) {
            Intent next = next(from);
            if (next != null) {
                return next;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no screen opened while " + doing + "; last toast: "
                + ShadowToast.getTextOfLatestToast());
    }

    /** Taps the screen's buttons until one asks the camera, then answers it with the picture. */
    private static void takePhoto(Activity activity, File picture) {
        idle();
        if (!asksCamera(activity)) {
            List<View> taps = new ArrayList<>();
            clickable(activity.getWindow().getDecorView(), taps);
            for (View tap : taps) {
                tap.performClick();
                idle();
                if (asksCamera(activity)) {
                    break;
                }
            }
        }
        answerCamera(activity, picture);
    }

    private static boolean asksCamera(Activity activity) {
        ShadowActivity.IntentForResult last = shadowOf(activity).peekNextStartedActivityForResult();
        return last != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(last.intent.getAction());
    }

    private static void clickable(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.hasOnClickListeners()) {
            into.add(view);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickable(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * The support FileProvider keeps each authority's roots in a static map; a previous test's
     * roots point at its own, gone, external storage folder.
     */
    @SuppressWarnings("rawtypes")
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            int shown = list.getChildCount() > 0 ? list.getChildCount() : Math.min(count, 20);
            out.append(indent).append("list: ").append(count).append(" rows, ").append(shown).append(" shown\n");
            for (int i = 0; i < shown; i++) {
                View row = list.getChildCount() > 0 ? list.getChildAt(i) : list.getAdapter().getView(i, null, list);
                StringBuilder texts = new StringBuilder();
                rowTexts(row, texts);
                out.append(indent).append("  row ").append(list.getFirstVisiblePosition() + i + 1).append(": ")
                        .append(texts.length() == 0 ? "(picture)" : texts.toString()).append('\n');
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof CompoundButton) {
                out.append(indent).append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(text);
            } else if (view instanceof Button) {
                out.append(indent).append('[').append(text).append(']');
            } else {
                out.append(indent).append(text);
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }

    private static void rowTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == R.id.ImageAddView) {
            out.append(out.length() > 0 ? " " : "").append("[new]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rowTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
