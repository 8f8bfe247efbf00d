/*
 * Drives the app's screens under Robolectric by clicking real views and answering camera requests
 * through Device with pictures generated by Photos. Registration keeps a face feature, face id and
 * picture only when the camera picture holds a face. Login compares a new picture with that
 * registration and opens MainActivity3 on a match. Later tests log in through
 * Device.registerAndLogin and check the album tab's counts and new-photo markers after
 * MyUpdateService runs, one fragment per tab after recreation, and logout. The older main screens
 * are checked too. Each test writes its pictures into its own TemporaryFolder.
 */
package com.alsania.imageclassify.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alsania.imageclassify.Device;
import com.alsania.imageclassify.Photos;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.fragment.AlbumFragment;
import com.alsania.imageclassify.fragment.DiscoveryFragment;
import com.alsania.imageclassify.fragment.MyFragment;
import com.alsania.imageclassify.service.MyUpdateService;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start flow and main screen from the launcher: face register, face login, the album tab and
 * logout.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /**
     * Gives every test a fresh directory for its generated pictures, so photos and media ids from
     * one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void registerKeepsTheFaceAndRefusesAPhotoWithoutOne() throws Exception {
        // The first answer is a landscape with no face, so the toast, the empty face_id_register
        // default and the empty recognition folder together show that nothing was stored.
        Activity start = Device.start();
        start.findViewById(R.id.btn_register).performClick();
        Activity register = Device.open(shadowOf(start).getNextStartedActivity());

        Device.answerCamera(register, Photos.landscape(tmp.getRoot(), "sea", 0));
        assertEquals("未检测到人脸，请重新拍照", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("face_id_register", ""));
        assertEquals(0, recogDir().list().length);

        // A camera that answers without having written a picture is refused the same way (an
        // empty file decodes to no bitmap, as on the phone).
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Each retry clicks take-photo first, so the answer that follows replies to a newly issued
        // camera request.
        register.findViewById(R.id.btn_take_photo).performClick();
        Device.answerCamera(register, tmp.newFile("empty.jpg"));
        // Two toasts in all: one for the faceless landscape and one for the empty file, so the
        // empty file is refused with a single toast and no other toast appeared.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, recogDir().list().length);

        register.findViewById(R.id.btn_take_photo).performClick();
        Device.answerCamera(register, Photos.face(tmp.getRoot(), "me", 0));
        // Only a picture with a face finishes the register screen; the checks below then find the
        // feature, the face id and register_face.jpg in place.
        assertTrue(register.isFinishing());
        // The feature is kept as comma-separated text, so splitting it must give the 128 values
        // that FaceIndexTest also parses.
        assertEquals(128, prefs().getString("face_feature_register", "").split(",").length);
        assertFalse(prefs().getString("face_id_register", "").isEmpty());
        assertTrue(new File(recogDir(), "register_face.jpg").exists());
    }

    @Test
    public void loginWithAnotherPhotoOfTheRegisteredFaceOpensTheMainScreen() {
        Activity start = register(Photos.face(tmp.getRoot(), "me", 0));
        Activity login = openLogin(start);

        // The last argument matches the registration's 0, which the test name treats as the same
        // face in a different photo.
        Device.answerCamera(login, Photos.face(tmp.getRoot(), "me again", 0));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity3.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The start screen finishes as well, so only the main screen remains after a successful
        // login.
        assertTrue(start.isFinishing());
    }

    @Test
    public void loginWithAnotherFaceIsRefused() {
        Activity start = register(Photos.face(tmp.getRoot(), "me", 0));
        Activity login = openLogin(start);

        // The last argument 1 differs from the registration's 0, giving a different face.
        Device.answerCamera(login, Photos.face(tmp.getRoot(), "someone else", 1));
        assertEquals("人脸不匹配，登录失败", ShadowToast.getTextOfLatestToast());
        Intent next;
        // Drains every intent the login screen started: after a mismatch it may only ask the
        // camera again and must never open the main screen.
        while ((next = shadowOf(login).getNextStartedActivity()) != null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
        }
        assertFalse(login.isFinishing());
        assertFalse(start.isFinishing());
    }

    @Test
    public void albumTabClassifiesThePhotosAndAnUpdateMarksTheNewOnes() {
        Application app = RuntimeEnvironment.getApplication();
        File dir = tmp.getRoot();
        // The three photos exist before login, so the main screen's first scan counts all of them.
        Device.addPhoto(app, Photos.landscape(dir, "hill", 0));
        Device.addPhoto(app, Photos.landscape(dir, "sea", 1));
        Device.addPhoto(app, Photos.face(dir, "friend", 1));
        MainActivity3 main = (MainActivity3) Device.registerAndLogin(Photos.face(dir, "me", 0));
        ListView list = main.findViewById(R.id.lv_album);
        // The adapter is set only once the scan result is ready, so reading the screen any earlier
        // could see an empty list.
        Device.waitFor(() -> list.getAdapter() != null);
        String before = Device.screen(main);
        // The whole screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(before, before.contains("所有图片(3)") && before.contains("天空(1)"));
        assertFalse(before, before.contains("[new]"));

        // Row 0 is the all-photos row, which the started intent carries as LABEL with TYPE 1.
        list.performItemClick(null, 0, 0);
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoAlbumDetailActivity2.class.getName(), album.getComponent().getClassName());
        assertEquals("所有图片", album.getStringExtra("LABEL"));
        assertEquals(1, album.getIntExtra("TYPE", 0));

        // Two new photos, then back to the album tab: the running update service classifies them.
        Device.addPhoto(app, Photos.landscape(dir, "hill 2", 0));
        Device.addPhoto(app, Photos.landscape(dir, "night", 1));
        // The service is created before the tab switch, so it already exists when the album tab
        // comes back; startCommand with start id 1 then runs the update, and the wait ends when
        // the service stops itself.
        ServiceController<MyUpdateService> service = Robolectric.buildService(MyUpdateService.class).create();
        // Leaving the album tab and returning is what makes the screen show the update's result.
        main.findViewById(R.id.rbtn_discovery).performClick();
        main.findViewById(R.id.rbtn_album).performClick();
        Device.idle();
        service.startCommand(0, 1);
        Device.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        String after = Device.screen(main);
        // Rows whose counts grew with the two new photos carry [new]; the 山峰(1) row must stay
        // unmarked, so the marker follows only the photos added.
        assertTrue(after, row(after, "所有图片(5)").contains("[new]"));
        assertTrue(after, row(after, "天空(2)").contains("[new]"));
        assertTrue(after, row(after, "夜景(2)").contains("[new]"));
        assertFalse(after, row(after, "山峰(1)").contains("[new]"));
        // The last foreground notification title reports progress as processed over total, 2/2 for
        // the two new photos.
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("处理进度：2/2", progress.extras.getString(Notification.EXTRA_TITLE));
        // no cursor of the update left open (the guards' set is locked while other threads use cursors)
        synchronized (ReflectionHelpers.<Object>getStaticField(ShadowCloseGuard.class, "openCloseGuards")) {
            // Fails only for unclosed guards whose stack trace contains updateImage; guards opened
            // elsewhere are ignored.
            for (Throwable open : ShadowCloseGuard.getErrors()) {
                assertFalse("cursor left open", Arrays.toString(open.getStackTrace()).contains("updateImage"));
            }
        }
    }

    @Test
    public void theTurnedMainScreenKeepsOneFragmentPerTab() {
        Activity main = Device.registerAndLogin(Photos.face(tmp.getRoot(), "me", 0));
        // The My tab is selected before recreation, so the check below can tell whether the new
        // instance restored that tab or fell back to the album tab.
        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        main.recreate();
        Device.idle();
        // recreate builds a new instance, so the resumed MainActivity3 that is not the old one is
        // the screen to inspect.
        MainActivity3 turned = (MainActivity3) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof MainActivity3 && a != main).findFirst().get();
        List<Fragment> tabs = turned.getSupportFragmentManager().getFragments();
        // Exactly one AlbumFragment means the restored fragments were reused rather than a second
        // one added, and the My fragment is still the visible tab.
        assertEquals(1, tabs.stream().filter(f -> f instanceof AlbumFragment).count());
        assertEquals(1, tabs.stream().filter(f -> f instanceof MyFragment && f.isVisible()).count());
    }

    @Test
    public void logoutReturnsToTheStartScreenWhereRegisteringIsAllowedAgain() {
        Activity main = Device.registerAndLogin(Photos.face(tmp.getRoot(), "me", 0));
        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        // Quitting goes through a confirm dialog; only its confirm button triggers the logout.
        main.findViewById(R.id.btn_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(RegisterLoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The start screen opened from the logout intent must start UserRegisterActivity again, so
        // the earlier registration does not block a new one.
        Activity start = Device.open(back);
        start.findViewById(R.id.btn_register).performClick();
        assertEquals(UserRegisterActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void olderMainScreensOpenAndSwitchTabs() {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // right away.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().findViewById(R.id.rbtn_detail_category).performClick();
        first.get().findViewById(R.id.rbtn_camera).performClick();
        first.get().findViewById(R.id.rbtn_photo_album).performClick();
        // A photo of a new category, then back to the screen: its folder is listed.
        ListView folders = first.get().findViewById(R.id.result_list);
        // The folder list is shown asynchronously; waiting for it to be visible comes before
        // adding the photo, so the later count change is caused by the new photo.
        Device.waitFor(() -> folders.getVisibility() == View.VISIBLE);
        Device.addPhoto(first.get(), Photos.landscape(tmp.getRoot(), "hill", 0));
        // Pausing and resuming makes the screen read the photos again; the wait then needs a
        // second row for the new category.
        first.pause().resume();
        Device.waitFor(() -> folders.getVisibility() == View.VISIBLE && folders.getAdapter().getCount() > 1);
        ActivityController<MainActivity2> second = Robolectric.buildActivity(MainActivity2.class).setup();
        second.get().findViewById(R.id.rbtn_photo).performClick();
        second.get().findViewById(R.id.rbtn_discovery).performClick();
        second.get().findViewById(R.id.rbtn_album).performClick();
        Device.waitFor(() -> ((GridView) second.get().findViewById(R.id.gv_photos)).getAdapter() != null);
        // Turned, the screen shows the album fragment it had, not a second one.
        second.recreate();
        Device.idle();
        assertEquals(1, second.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AlbumFragment).count());
        // Tab index 2 must place a DiscoveryFragment in sub_content and index 0 an AlbumFragment,
        // with idling in between so each fragment change has run before the check.
        BottomNavigationBarActivity third = Robolectric.buildActivity(BottomNavigationBarActivity.class).setup().get();
        BottomNavigationBar bar = third.findViewById(R.id.bottom_navigation_bar);
        bar.selectTab(2);
        Device.idle();
        assertTrue(third.getSupportFragmentManager().findFragmentById(R.id.sub_content) instanceof DiscoveryFragment);
        bar.selectTab(0);
        Device.idle();
        assertTrue(third.getSupportFragmentManager().findFragmentById(R.id.sub_content) instanceof AlbumFragment);
    }

    /** Start screen after registering the face. */
    private Activity register(File face) {
        // Returns the start screen rather than the register screen, so callers can go on to login
        // from it.
        Activity start = Device.start();
        start.findViewById(R.id.btn_register).performClick();
        Device.answerCamera(Device.open(shadowOf(start).getNextStartedActivity()), face);
        return start;
    }

    private Activity openLogin(Activity start) {
        start.findViewById(R.id.btn_login).performClick();
        // Pending work is run first, so an intent started from posted work is recorded before it
        // is read.
        Device.idle();
        return Device.open(shadowOf(start).getNextStartedActivity());
    }

    /** The screen line holding the text. */
    private static String row(String screen, String text) {
        // Returns the first line containing the text; a missing text throws an AssertionError that
        // prints the whole screen.
        for (String line : screen.split("\n")) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError(text + " is not on\n" + screen);
    }

    private SharedPreferences prefs() {
        // Reads the same private preferences file that registration writes its face id and feature
        // to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_register", Context.MODE_PRIVATE);
    }

    private File recogDir() {
        // The folder under external storage where registration saves register_face.jpg.
        return new File(Environment.getExternalStorageDirectory(), "alsaniaRecog");
    }
}
