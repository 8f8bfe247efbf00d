/*
 * Tests the start screen as the launcher's intent opens it: refusing permissions, the agreement
 * checkbox and network toasts, the mobile-data notice when many photos are in the media store, and
 * exiting with two backs. Device helpers open the activities and run the main looper. The private
 * helpers at the end set the state the start screen checks: the fake active network and the
 * registration flag in shared preferences. Each test sets that state before the click that depends
 * on it.
 */
package com.alsania.imageclassify;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alsania.imageclassify.activity.LoginActivity;
import com.alsania.imageclassify.activity.PermissionsActivity;
import com.alsania.imageclassify.activity.UserRegisterActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The start screen, through RegisterLoginActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    /**
     * Gives the empty files that become media store rows; their content is never read here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refusedPermissionsCloseTheApp() {
        // Opened without Device.start, so no permissions are granted and the start screen first
        // asks PermissionsActivity for a result.
        Activity start = Device.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ShadowActivity.IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());

        // The gate is built from the intent that was asked for, so it gets the same extras.
        Activity gate = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().get();
        String[] permissions = shadowOf(gate).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[permissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every requested permission is refused; the gate finishes, and its result code handed
        // back to the start screen makes that finish too.
        gate.onRequestPermissionsResult(0, permissions, refused);
        assertTrue(gate.isFinishing());
        shadowOf(start).receiveResult(asked.intent, shadowOf(gate).getResultCode(), null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void registerAndLoginAreCheckedWithToasts() {
        Activity start = Device.start();
        // The agreement box starts checked, so the next click unchecks it and both buttons then
        // refuse.
        assertTrue(Device.screen(start).contains("[x] "));
        start.findViewById(R.id.cb_select).performClick();
        assertToast(start, R.id.btn_register, "请勾选用户协议后再注册");
        assertToast(start, R.id.btn_login, "请勾选用户协议后再登录");

        start.findViewById(R.id.cb_select).performClick();
        assertToast(start, R.id.btn_login, "没有注册，请注册后再登录");
        // No active network gives the "not connected" toast; the next info is connected Wi-Fi with
        // isAvailable false, which gives "not available".
        network(null);
        assertToast(start, R.id.btn_register, "网络未连接，请连接后再继续操作");
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.CONNECTED));
        assertToast(start, R.id.btn_register, "网络不可用");
        // None of the refused clicks started a screen.
        assertNull(shadowOf(start).getNextStartedActivity());

        network(wifi());
        start.findViewById(R.id.btn_register).performClick();
        assertEquals(UserRegisterActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // With the flag stored, register is refused with "already registered".
        registered();
        assertToast(start, R.id.btn_register, "您已经注册过了，请直接登录");
    }

    @Test
    public void mobileDataWithManyUnclassifiedPhotosShowsTheDataNotice() throws Exception {
        // Adds 101 photos (i runs 0..100), one more than the 100 that the end of the test shows to
        // pass without the notice.
        Uri last = null;
        for (int i = 0; i <= 100; i++) {
            last = Device.addPhoto(app, folder.newFile("p" + i + ".jpg"));
        }
        registered();
        Activity start = Device.start();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        start.findViewById(R.id.btn_login).performClick();
        // With available mobile data and 101 photos, login shows the data notice instead of
        // starting LoginActivity; cancel closes it and opens the Wi-Fi settings.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("流量提醒", ((TextView) notice.findViewById(R.id.title)).getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
        notice.findViewById(R.id.btn_cancel).performClick();
        assertFalse(notice.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(start).getNextStartedActivity().getAction());

        start.findViewById(R.id.btn_login).performClick();
        // Confirm goes on to LoginActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertLogin(start);

        // 100 unclassified photos are not "more than D_VALUE": straight to login
        app.getContentResolver().delete(last, null, null);
        // If the latest dialog is the same object after the click, no new notice was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        start.findViewById(R.id.btn_login).performClick();
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertLogin(start);
    }

    @Test
    public void backTwiceExits() {
        Activity start = Device.start();
        back(start);
        // The first back only shows a toast and keeps the activity open.
        assertEquals(app.getString(R.string.reback_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // Moving the main looper on by 2.1 s lets the two-second window pass, so this back again
        // only toasts, for two toasts in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(start);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(start.isFinishing());

        // System.exit asks checkPermission for an "exitVM" permission; throwing there stops the
        // JVM from ending and reaches the test as a SecurityException.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException("exit");
                }
            }
        });
        try {
            back(start);
            // Reached only if the back did not try to exit.
            fail("the second back within 2 s should end the process");
        } catch (SecurityException expected) {
            // finish() ran before the exit was tried.
            assertTrue(start.isFinishing());
        } finally {
            // Puts back the previous manager so later tests and the runner can exit normally.
            System.setSecurityManager(before);
        }
    }

    /**
     * Reads the latest toast right after the click, without running the looper.
     */
    private static void assertToast(Activity start, int button, String toast) {
        start.findViewById(button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes the next started intent off the queue, so each call checks a new start of
     * LoginActivity.
     */
    private static void assertLogin(Activity start) {
        assertEquals(LoginActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * commit writes at once, so the flag is stored before the next click reads it.
     */
    private void registered() {
        app.getSharedPreferences("user_register", Context.MODE_PRIVATE).edit()
                .putString("face_id_register", "1").commit();
    }

    /**
     * Connected and available Wi-Fi, the state in which register goes ahead.
     */
    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Null means no active network.
     */
    private void network(NetworkInfo active) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(active);
    }
}
