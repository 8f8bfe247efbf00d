/*
 * Tests face search, celebrity recognition, my selfies, places, about and the licence page from
 * the launched app. Each test writes made-up photos into the media store. loginAndIndex then
 * registers with a separate face and waits until the scan has filed the photos and the face index
 * holds enough features. The test opens a screen from the my tab or the discovery tab and checks
 * its text or grids. Device.screen renders a screen as text for contains checks. cells reads a
 * header grid into a compact string of headers and photos.
 */
package com.alsania.imageclassify.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.Device;
import com.alsania.imageclassify.Photos;
import com.alsania.imageclassify.R;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.db.LocalImageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Face search, celebrity recognition, my selfies, places and about, from the launcher: photos made
 * up for the run are classified and face-indexed by the first scan after login.
 */
@RunWith(RobolectricTestRunner.class)
public class FacesAndMyTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The application from Robolectric, used as the context for adding photos and for reading
     * assets.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void faceSearchFromAGalleryPhotoAndFromACameraPhotoFindsThatFaceOnly() {
        File dir = tmp.getRoot();
        // The two photos sharing person index 1 are the only matches the search may return; the
        // photo with index 2 must stay out.
        String anna = Device.addPhoto(app, Photos.face(dir, "anna", 1)).toString();
        String annaAgain = Device.addPhoto(app, Photos.face(dir, "anna again", 1)).toString();
        Device.addPhoto(app, Photos.face(dir, "ben", 2));
        // loginAndIndex waits for at least three face features before the list is opened.
        Activity list = openFromMyTab(loginAndIndex(dir, 3), R.id.rl_search_face);

        tapPhoto(list, anna);
        // The title's right button is expected to be visible once a photo has been picked.
        assertTrue(list.findViewById(R.id.tv_title_right).isShown());
        list.findViewById(R.id.tv_title_right).performClick();
        // found and uris both sort, so the result order does not matter.
        assertEquals(uris(anna, annaAgain), found(Device.open(Device.next(list))));

        tapCamera(list);
        Activity camera = Device.open(Device.next(list));
        // The camera photo uses the same person index, so it must find the same two gallery
        // photos.
        Device.answerCamera(camera, Photos.face(dir, "anna by camera", 1));
        assertEquals(uris(anna, annaAgain), found(Device.open(Device.next(camera))));
    }

    @Test
    public void celebrityRecognitionNamesAPortraitAndNoneForAnotherFace() throws IOException {
        File dir = tmp.getRoot();
        String anna = Device.addPhoto(app, Photos.face(dir, "anna", 1)).toString();
        Activity list = openFromMyTab(loginAndIndex(dir, 1), R.id.rl_celebrity);

        tapCamera(list);
        Activity camera = Device.open(Device.next(list));
        // The portrait is a celebrity reference the app ships, so its name must appear in the
        // result.
        Device.answerCamera(camera, portrait("star_b"));
        String result = Device.screen(Device.open(Device.next(camera)));
        assertTrue(result, result.contains("名人：star_b"));

        // A gallery face that is not a reference portrait must give no match and no name.
        tapPhoto(list, anna);
        assertTrue(list.findViewById(R.id.tv_title_right).isShown());
        list.findViewById(R.id.tv_title_right).performClick();
        result = Device.screen(Device.open(Device.next(list)));
        assertTrue(result, result.contains("没有匹配的名人"));
        assertFalse(result, result.contains("名人：star"));
    }

    @Test
    public void mySelfiesListTheRegisteredFaceByDateAndDeleteTwiceInARow() {
        File dir = tmp.getRoot();
        // Person index 0 matches the login face, so three of these photos are selfies and the one
        // with index 1 is not.
        Device.addPhoto(app, Photos.taken(Photos.face(dir, "me in may", 0), "2023:05:01 10:00:00", 0, 0));
        Device.addPhoto(app, Photos.taken(Photos.face(dir, "me in june", 0), "2023:06:02 10:00:00", 0, 0));
        Device.addPhoto(app, Photos.taken(Photos.face(dir, "me again", 0), "2023:06:02 11:00:00", 0, 0));
        Device.addPhoto(app, Photos.taken(Photos.face(dir, "friend", 1), "2023:06:02 12:00:00", 0, 0));
        Activity selfies = openFromMyTab(loginAndIndex(dir, 4), R.id.rl_my_selfie);
        GridView grid = selfies.findViewById(R.id.grid_view);
        // Days are newest first: June 2 holds two selfies, and May 1 holds one.
        assertEquals("[2023/06/02] photo photo [2023/05/01] photo ", cells(grid));

        // Opens the pager on the first photo of June 2.
        photoCell(grid, 0).performClick();
        // Each delete moves the pager to the next photo, so two deletes remove both June photos.
        for (int i = 0; i < 2; i++) {
            selfies.findViewById(R.id.rbtn_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
            Device.idle();
        }
        assertEquals("1/1", ((TextView) selfies.findViewById(R.id.tv_title_label)).getText().toString());
        assertEquals("[2023/05/01] photo ", cells(grid));
        // The helper must also hold only one selfie after the deletes.
        assertEquals(1, LocalImageHelper.getInstance().getAllSelfieList(1).size());
    }

    @Test
    public void placesGroupTheGpsPhotosAndThePlaceScreenShowsEachDayWithItsAddress() {
        File dir = tmp.getRoot();
        // Three photos carry GPS positions, two of them close together in Beijing; the fourth has
        // none and must not be listed.
        Device.addPhoto(app, Photos.taken(Photos.landscape(dir, "bund", 3), "2023:07:01 10:00:00", 31.2385, 121.4852));
        // a few hundred metres from Wangfujing, on two days
        long street = ContentUris.parseId(Device.addPhoto(app, Photos.taken(Photos.landscape(dir, "street", 2), "2023:05:01 10:00:00", 39.9150, 116.4125)));
        Device.addPhoto(app, Photos.taken(Photos.landscape(dir, "shop", 0), "2023:06:02 09:00:00", 39.9152, 116.4127));
        Device.addPhoto(app, Photos.landscape(dir, "no gps", 1));
        Activity places = openFromMyTab(loginAndIndex(dir, 0), R.id.rl_address);
        String screen = Device.screen(places);
        // Two places: one photo in Shanghai and two in Beijing, with the Shanghai row first.
        assertTrue(screen, screen.contains("list: 2 rows"));
        assertTrue(screen, screen.contains("row 1: 上海市 黄浦区 | 1张"));
        assertTrue(screen, screen.contains("row 2: 北京市 东城区 | 2张"));
        // as if the scan's lookup had found nothing: the place screen looks the address up
        LocalFile unknown = new LocalFile();
        unknown.setMediaID((int) street);
        // Stores a LocalFile that carries only the media id for the street photo.
        LocalImageHelper.getInstance().updateAddrInfoByMediaId(unknown);

        ((ListView) places.findViewById(R.id.lv_address)).performItemClick(null, 1, 1);
        Activity place = Device.open(Device.next(places));
        GridView grid = place.findViewById(R.id.grid_view);
        // Both headers must show the district again, so the place screen has looked up the street
        // photo's address.
        assertEquals("[2023/06/02 北京市 东城区] photo [2023/05/01 北京市 东城区] photo ", cells(grid));

        // Photo 1 is the older street photo, second in the pager.
        photoCell(grid, 1).performClick();
        assertEquals("2/2", ((TextView) place.findViewById(R.id.tv_title_label)).getText().toString());
        place.findViewById(R.id.rbtn_detail).performClick();
        screen = Device.screen(place);
        assertTrue(screen, screen.contains("位置：北京市东城区东华门街道王府井大街"));
    }

    @Test
    public void aPlaceHeaderShowsItsAddressAlsoForAPhotoWithoutADate() {
        // A null date leaves the photo without a taken time while it keeps its GPS position.
        Device.addPhoto(app, Photos.taken(Photos.landscape(tmp.getRoot(), "street", 2), null, 39.9150, 116.4125));
        Activity places = openFromMyTab(loginAndIndex(tmp.getRoot(), 0), R.id.rl_address);
        ((ListView) places.findViewById(R.id.lv_address)).performItemClick(null, 0, 0);
        Activity place = Device.open(Device.next(places));
        // The header shows its no-date text followed by the place.
        assertEquals("[时间流失 北京市 东城区] photo ", cells(place.findViewById(R.id.grid_view)));
    }

    @Test
    public void aboutShowsTheVersionAndTheLicencePageShows() {
        Activity main = loginAndIndex(tmp.getRoot(), 0);
        String about = Device.screen(openFromMyTab(main, R.id.rl_about_us));
        assertTrue(about, about.contains("版本：1.0"));

        Activity licence = openFromMyTab(main, R.id.rl_using_terms);
        WebView page = licence.findViewById(R.id.wv_software_licence);
        // The licence screen must load the bundled HTML asset.
        assertEquals("file:///android_asset/software_licence.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void discoveryCelebrityTileOpensTheCelebrityList() {
        Activity main = loginAndIndex(tmp.getRoot(), 0);
        main.findViewById(R.id.rbtn_discovery).performClick();
        Device.idle();
        main.findViewById(R.id.fl_celebrity_detect).performClick();
        Activity celebrities = Device.open(Device.next(main));
        // The tile must open the local celebrity list screen.
        assertTrue(celebrities instanceof MyCelebrityDetectListByLocalActivity);
        String screen = Device.screen(celebrities);
        assertTrue(screen, screen.contains("名人识别"));
    }

    /** Registers and logs in with a face of its own, then waits for the scan and face index. */
    private Activity loginAndIndex(File dir, int faces) {
        Activity main = Device.registerAndLogin(Photos.face(dir, "me", 0));
        ListView albums = main.findViewById(R.id.lv_album);
        // The album list's adapter marks the scan as done, and the feature count must also reach
        // faces; with 0 faces only the adapter matters.
        Device.waitFor(() -> albums.getAdapter() != null
                && LocalImageHelper.getInstance().getAllFaceFeature().size() >= faces);
        return main;
    }

    /** Opens the my tab's entry and returns the screen it starts. */
    private static Activity openFromMyTab(Activity main, int entry) {
        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        main.findViewById(entry).performClick();
        // Device.next takes the intent the entry started and Device.open builds that screen.
        return Device.open(Device.next(main));
    }

    /** Taps the grid photo with the uri in a face list (the camera cell is position 0). */
    private static void tapPhoto(Activity list, String uri) {
        GridView grid = list.findViewById(R.id.gridView);
        Adapter adapter = grid.getAdapter();
        // Starts at 1 because position 0 is the camera cell, not a photo.
        for (int i = 1; i < adapter.getCount(); i++) {
            if (uri.equals(((LocalFile) adapter.getItem(i)).getOriginalUri())) {
                adapter.getView(i, null, grid).findViewById(R.id.imageView).performClick();
                return;
            }
        }
        // Fails the test when the uri is not in the grid.
        throw new AssertionError(uri + " is not listed");
    }

    private static void tapCamera(Activity list) {
        GridView grid = list.findViewById(R.id.gridView);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_camera).performClick();
    }

    /** The photos the face search result lists. */
    private static List<String> found(Activity result) {
        List<String> uris = new ArrayList<>();
        Adapter adapter = ((GridView) result.findViewById(R.id.grid_view)).getAdapter();
        // A result screen with no adapter counts as no matches and gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            uris.add(((LocalFile) adapter.getItem(i)).getOriginalUri());
        }
        uris.sort(null);
        return uris;
    }

    private static List<String> uris(String... uris) {
        List<String> list = new ArrayList<>(Arrays.asList(uris));
        list.sort(null);
        return list;
    }

    /** The header grid's cells: "[date city district]" for a header, "photo" for a photo. */
    private static String cells(GridView grid) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // A header row's cell holds its header as the tag; the grid draws it over the row.
            if (cell.getTag() instanceof View) {
                // a header row's cell holds its header as the tag; the grid draws it over the row
                cell = (View) cell.getTag();
            }
            TextView date = cell.findViewById(R.id.tv_time_header);
            // A header cell counts only when its date view is visible up to the cell, which skips
            // the invisible filler cells of a header row.
            if (date != null && shown(date, cell)) {
                out.append('[').append(date.getText());
                for (int id : new int[] {R.id.tv_city, R.id.tv_district}) {
                    TextView place = cell.findViewById(id);
                    if (place != null) {
                        out.append(' ').append(place.getText());
                    }
                }
                out.append("] ");
            } else if (cell.findViewById(R.id.iv_image) != null) {
                out.append("photo ");
            }
        }
        return out.toString();
    }

    /** Whether the view and its parents up to the cell are visible (a header's fillers are not). */
    private static boolean shown(View view, View cell) {
        // Walks from the view up through its parents, stopping before the cell itself.
        for (View v = view; v != cell; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The picture of the header grid's n-th photo (0-based), which opens it when tapped. */
    private static View photoCell(GridView grid, int n) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View picture = grid.getAdapter().getView(i, null, grid).findViewById(R.id.iv_image);
            // n is counted down only on photo cells, so headers are skipped; with n = 1 the first
            // photo brings it to 0 and the second is returned.
            if (picture != null && n-- == 0) {
                return picture;
            }
        }
        throw new AssertionError("no photo " + n);
    }

    /** A celebrity reference portrait the app ships, as a picture file. */
    private File portrait(String name) throws IOException {
        File file = new File(tmp.getRoot(), name + " portrait.jpg");
        // Copies the asset under celebrity/ into a temp file, so it can be answered as a camera
        // file.
        try (InputStream in = app.getAssets().open("celebrity/" + name + ".jpg")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }
}
