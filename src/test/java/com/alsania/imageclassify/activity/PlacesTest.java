package com.alsania.imageclassify.activity;

import android.app.Activity;
import android.app.Application;
import android.media.ExifInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.Device;
import com.alsania.imageclassify.Photos;
import com.alsania.imageclassify.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Places, from the launcher: the photos' GPS positions are looked up into addresses and the place's
 * photos are shown under a header row for each day.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void placeScreenLooksUpTheAddressAndShowsEachDayUnderItsHeader() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = tmp.getRoot();
        // a few hundred metres from Wangfujing, on two days
        Device.addPhoto(app, taken(Photos.landscape(dir, "street", 2), "2023:05:01 10:00:00", 39.9150, 116.4125));
        Device.addPhoto(app, taken(Photos.landscape(dir, "shop", 0), "2023:05:01 11:00:00", 39.9152, 116.4127));
        Device.addPhoto(app, taken(Photos.landscape(dir, "square", 1), "2023:06:02 09:00:00", 39.9148, 116.4122));
        final MainActivity3 main = (MainActivity3) Device.registerAndLogin(Photos.face(dir, "me", 0));
        final ListView albums = main.findViewById(R.id.lv_album);
        waitFor(() -> albums.getAdapter() != null);

        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        main.findViewById(R.id.rl_address).performClick();
        Activity places = Device.open(shadowOf(main).getNextStartedActivity());
        ((ListView) places.findViewById(R.id.lv_address)).performItemClick(null, 0, 0);
        Activity list = Device.open(shadowOf(places).getNextStartedActivity());

        // newest day first, each day's header row above its photos
        GridView grid = list.findViewById(R.id.grid_view);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView date = cell.findViewById(R.id.tv_time_header);
            if (date != null && date.isShown()) {
                cells.append('[').append(date.getText()).append(' ')
                        .append(((TextView) cell.findViewById(R.id.tv_city)).getText())
                        .append(((TextView) cell.findViewById(R.id.tv_district)).getText())
                        .append(((TextView) cell.findViewById(R.id.tv_township)).getText()).append("] ");
            } else if (cell.findViewById(R.id.iv_image) != null) {
                cells.append("photo ");
            }
        }
        assertEquals("[2023/06/02 北京市东城区东华门街道] photo "
                + "[2023/05/01 北京市东城区东华门街道] photo photo ", cells.toString());

        // the last photo opens as the third of three, its details give the address stored
        View last = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.iv_image) != null) {
                last = grid.getChildAt(i).findViewById(R.id.iv_image);
            }
        }
        last.performClick();
        assertEquals("3/3", ((TextView) list.findViewById(R.id.tv_title_label)).getText().toString());
        list.findViewById(R.id.rbtn_detail).performClick();
        String screen = Device.screen(list);
        assertTrue(screen, screen.contains("位置：北京市东城区东华门街道王府井大街"));
    }

    /** The photo with the EXIF date and GPS position a phone camera writes. */
    private static File taken(File photo, String date, double latitude, double longitude) throws IOException {
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, date);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, degrees(latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, degrees(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return photo;
    }

    /** Degrees as EXIF writes them: "d/1,m/1,s*10000/10000". */
    private static String degrees(double value) {
        int d = (int) value;
        int m = (int) ((value - d) * 60);
        long s = Math.round(((value - d) * 60 - m) * 60 * 10000);
        return d + "/1," + m + "/1," + s + "/10000";
    }

    /** Runs the main thread's work until the condition holds (worker threads get up to 20 s). */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 400; i++) {
                Device.idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }
}
