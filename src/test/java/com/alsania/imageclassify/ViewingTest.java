/*
 * Drives the gallery screens end to end under Robolectric. Every test first calls mainOnGallery,
 * which adds four photos to the media store, registers and logs in, and waits until the scan has
 * filed all four. The test then clicks, types, swipes and taps through the screens. It checks what
 * they show and which intents they start against what LocalImageHelper stored. Each user-action
 * helper runs the main looper idle afterwards, so the screen has settled before the next
 * assertion. State shared across steps lives in the LocalImageHelper singleton, and the Glide
 * instance is rebuilt before each test.
 */
package com.alsania.imageclassify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsania.imageclassify.activity.ImgDetailInfoAcitvity;
import com.alsania.imageclassify.activity.LabelSearchActivity;
import com.alsania.imageclassify.activity.MainActivity3;
import com.alsania.imageclassify.activity.MultiLabelSearchActivity2;
import com.alsania.imageclassify.activity.MultiLabelSearchActivity3;
import com.alsania.imageclassify.activity.MyCelebrityDetectResultActivity;
import com.alsania.imageclassify.activity.MyFaceSearchResultByFeatureActivity;
import com.alsania.imageclassify.activity.PhotoAlbumDetailActivity;
import com.alsania.imageclassify.activity.PhotoAlbumDetailActivity2;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.fragment.PhotosFragment;
import com.alsania.imageclassify.widgets.AlbumViewPager;
import com.alsania.imageclassify.widgets.MatrixImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing and searching photos on a classified gallery reached from the start: the photos tab
 * pager and its details, camera photos to details, label and multi-label search, the album
 * screens and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewingTest {

    /**
     * First entry of ExtraKey.categoryStrs, used as the category key for all() and as the album
     * screen's LABEL extra; mainOnGallery waits for all() under it to hold the four gallery
     * photos.
     */
    private static final String ALL = ExtraKey.categoryStrs[0];
    /**
     * The person categories: a face photo passes when any of its detail labels is one of these,
     * and biggestPersonLabel picks its search term from this list.
     */
    private static final List<String> PERSON = Arrays.asList("男士", "女士", "老人", "小孩", "群像");

    /**
     * newFolder throws if the name already exists in this test's root, so each folder name
     * ("gallery", "camera", "me") is created at most once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Glide is one instance for the whole test JVM, and a load that an earlier test left queued on
     * its reset looper stays running in it for good: each test starts with a fresh Glide.
     */
    @Before
    public void freshGlide() throws Exception {
        // tearDown is not public, so it is reached by reflection; invoke gets a null target
        // because the method is static.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @Test
    public void photosTabPagerSwipesZoomsAndItsDetailsShowThePhotoOnScreen() throws Exception {
        // The pager opens over the photos tab, so header visibility and the item count are read
        // from the main activity itself.
        Activity main = mainOnGallery();
        main.findViewById(R.id.rbtn_photo).performClick();
        Device.idle();
        GridView grid = main.findViewById(R.id.gv_photos);
        // The grid's adapter is set only after the photos tab has read the store off the main
        // thread, so the test polls until all four cells exist.
        Device.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        tapCell(grid, 0);
        AlbumViewPager pager = main.findViewById(R.id.albumviewpager);
        // After one swipe from the first cell, the pager index is 1 and the counter counts from
        // one, so it reads "2/4".
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/4", text(main, R.id.item_count));

        MatrixImageView page = page(pager);
        // Reading the scale before the Glide bitmap is set would measure the matrix of whatever
        // drawable was there before the load finished.
        Device.waitFor(() -> page.getDrawable() instanceof GlideBitmapDrawable);
        float fitted = scale(page);
        doubleTap(page);
        // The 1.5 factor only requires a clear zoom, not an exact zoom level.
        assertTrue(scale(page) > fitted * 1.5f);
        tap(page);
        // A single tap on the page hides the header bar.
        assertEquals(View.GONE, main.findViewById(R.id.rl_header_bar).getVisibility());

        main.findViewById(R.id.iv_img_detail).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so later Device.next
        // calls do not see it again.
        Intent details = shadowOf(main).getNextStartedActivity();
        // The pager is at index 1, and its uri is expected to match all().get(1), so grid order
        // and all() order must agree.
        LocalFile shown = all().get(1);
        assertEquals(shown.getOriginalUri(), details.getStringExtra("select_img_uri_str"));
        Activity detail = Device.open(details);
        assertEquals(storedLabels(shown.getMediaID()), labelsOn(detail, R.id.tv_label));
    }

    @Test
    public void cameraPhotoFromThePhotosTabOpensItsDetailsOnceAndACancelledOneNone() throws Exception {
        Activity main = mainOnGallery();
        main.findViewById(R.id.rbtn_photo).performClick();
        Device.idle();
        main.findViewById(R.id.iv_camera).performClick();
        // The capture screen covers main, so main is paused before the result arrives and resumed
        // after, as the platform does.
        pause(main);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers a cancelled capture through the activity's result path, with no data intent.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        resume(main);
        // A cancelled capture must start no screen at all.
        assertNull(Device.next(main));

        main.findViewById(R.id.iv_camera).performClick();
        pause(main);
        Device.answerCamera(main, Photos.face(folder.newFolder("camera"), "shot", 1));
        resume(main);
        Intent details = Device.next(main);
        assertEquals(ImgDetailInfoAcitvity.class.getName(), details.getComponent().getClassName());
        // Exactly one details screen may start for one capture; a second intent here would fail.
        assertNull(Device.next(main));

        Activity detail = Device.open(details);
        Set<String> labels = labelsOn(detail, R.id.tv_label);
        assertTrue(labels.toString(), labels.stream().anyMatch(PERSON::contains));
        detail.findViewById(R.id.btn_face_search).performClick();
        Intent search = Device.next(detail);
        assertEquals(MyFaceSearchResultByFeatureActivity.class.getName(), search.getComponent().getClassName());
        // The face search intent must carry a comma-separated feature string of exactly 128
        // values.
        assertEquals(128, search.getStringExtra("face_feature_str").split(",").length);
        // The default of 1 makes a missing extra fail the check below.
        int from = search.getIntExtra("my_face_searth_select_img_from", 1);
        assertTrue(from != 1 && from != 2);
        detail.findViewById(R.id.btn_celebrity).performClick();
        Intent celebrity = Device.next(detail);
        assertEquals(MyCelebrityDetectResultActivity.class.getName(), celebrity.getComponent().getClassName());
        // The celebrity screen is handed the same photo uri the details screen was opened with.
        assertEquals(details.getStringExtra("select_img_uri_str"), celebrity.getStringExtra("select_img_uri_str"));
    }

    @Test
    public void cameraPhotoFromThePhotosTabOpensItsDetailsWhenTheSystemRebuiltTheScreenMeanwhile() throws Exception {
        Activity main = mainOnGallery();
        main.findViewById(R.id.rbtn_photo).performClick();
        Device.idle();
        main.findViewById(R.id.iv_camera).performClick();
        // The capture intent is kept before main is dropped, so its requestCode and EXTRA_OUTPUT
        // can be used against the rebuilt screen.
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        // With the camera in front, the system drops the screen and later builds it from its saved state.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        // A new MainActivity3 is built from the same launch intent and the saved bundle, following
        // the platform's create, start, restore, postCreate order.
        ActivityController<MainActivity3> rebuilt = Robolectric.buildActivity(MainActivity3.class, main.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The result reaches the rebuilt screen before it resumes, as it does for a recreated
        // activity.
        shadowOf(rebuilt.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, new Intent());
        rebuilt.resume().visible();
        Intent details = Device.next(rebuilt.get());
        // The details screen must open the uri the capture was told to write to, so that uri has
        // to survive in the saved state.
        assertEquals(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(), details.getStringExtra("select_img_uri_str"));
        assertNull(Device.next(rebuilt.get()));
    }

    @Test
    public void photosTabLeftBeforeItsPhotosAreReadDoesNotCrashTheApp() throws Exception {
        Activity main = mainOnGallery();
        // One-element arrays let the lambda and the exception handler write results that this
        // thread reads after join.
        Throwable[] crash = new Throwable[1];
        Thread[] reader = new Thread[1];
        // The photos tab reads the store after the scan; the user goes back before that read ends.
        synchronized (helper()) {
            main.findViewById(R.id.rbtn_photo).performClick();
            // Polls until some other thread is running PhotosFragment code and keeps that thread.
            Device.waitFor(() -> (reader[0] = threadRunning(PhotosFragment.class)) != null);
            // An exception on another thread does not fail the test by itself, so the handler
            // records it for the assertion below.
            reader[0].setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
            main.onBackPressed();
            pause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        }
        // Waits for the reader to finish after the monitor is released, so any crash has been
        // recorded before it is checked.
        reader[0].join();
        assertNull(crash[0]);
    }

    @Test
    public void discoveryFaceSearchTileTakesAPhotoAndShowsItsDetails() throws Exception {
        Activity main = mainOnGallery();
        main.findViewById(R.id.rbtn_discovery).performClick();
        Device.idle();
        main.findViewById(R.id.fl_face_search).performClick();
        // The face search tile starts the camera itself, so the test answers it straight away and
        // expects a details screen.
        Device.answerCamera(main, Photos.face(folder.newFolder("camera"), "tile", 0));
        Intent details = Device.next(main);
        assertEquals(ImgDetailInfoAcitvity.class.getName(), details.getComponent().getClassName());
        Activity detail = Device.open(details);
        Set<String> labels = labelsOn(detail, R.id.tv_label);
        assertTrue(labels.toString(), labels.stream().anyMatch(PERSON::contains));
    }

    @Test
    public void labelSearchSuggestsFindsTheCategoryAndSaysWhenNothingMatches() throws Exception {
        mainOnGallery();
        // Uses the person category with the most photos, so the searches below return a non-empty
        // grid.
        String label = biggestPersonLabel();
        Activity search = Device.open(new Intent(RuntimeEnvironment.getApplication(), LabelSearchActivity.class));
        ListView tips = search.findViewById(R.id.search_lv_tips);
        // The first query is typed before the second so that the tips must refresh on the later
        // keystroke.
        type(search.findViewById(R.id.search_et_input), "花");
        // The tips follow every keystroke, not only the first query.
        type(search.findViewById(R.id.search_et_input), "烟");
        // After the second keystroke the list holds exactly one tip.
        assertEquals(1, tips.getCount());
        assertEquals("烟花", tips.getItemAtPosition(0));
        type(search.findViewById(R.id.search_et_input), label);
        chooseTip(tips, label);
        GridView grid = search.findViewById(R.id.grid_view);
        // The grid must hold exactly the photos the helper files under that label.
        assertEquals(helper().queryLabelFrom59(label).size(), grid.getAdapter().getCount());

        // Searching a label with no photos must show the toast instead of a grid.
        type(search.findViewById(R.id.search_et_input), "烟花");
        chooseTip(tips, "烟花");
        assertEquals("没有该标签的图片,请重新搜索", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void labelSearchDeleteCountsFromOneSelectsTheNextPhotoAndClosesWhenNoneIsLeft() throws Exception {
        mainOnGallery();
        String label = biggestPersonLabel();
        List<LocalFile> found = helper().queryLabelFrom59(label);
        // At least three results are needed so that, after the second photo is deleted, a third
        // one moves into its place.
        assertTrue(found.size() >= 3);
        Activity search = Device.open(new Intent(RuntimeEnvironment.getApplication(), LabelSearchActivity.class));
        type(search.findViewById(R.id.search_et_input), label);
        chooseTip(search.findViewById(R.id.search_lv_tips), label);
        // Position 1 opens the pager on the second result.
        tapCell(search.findViewById(R.id.grid_view), 1);

        // Example: with four results, deleting the second leaves title "2/3", and the shared uri
        // is the former third photo, found.get(2).
        delete(search);
        int left = found.size() - 1;
        assertEquals("2/" + left, text(search, R.id.tv_title_label));
        assertEquals(found.get(2).getOriginalUri(), sharedUri(search));
        // left counts the photos still in the pager, so the loop deletes all of the rest.
        while (left > 0) {
            delete(search);
            left--;
        }
        // Deleting the last photo hides the pager and shows a toast.
        assertEquals(View.GONE, search.findViewById(R.id.fl_pagerview).getVisibility());
        assertEquals("没有图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiLabelSearch2SuggestsLabelsAndFindsPhotos() throws Exception {
        mainOnGallery();
        String label = biggestPersonLabel();
        Activity search = Device.open(new Intent(RuntimeEnvironment.getApplication(), MultiLabelSearchActivity2.class));
        ListView tips = search.findViewById(R.id.search_lv_tips);
        type(search.findViewById(R.id.search_et_input), "花");
        // Typing only the label's first character must narrow the tips to exactly that label.
        type(search.findViewById(R.id.search_et_input), label.substring(0, 1));
        assertEquals(1, tips.getCount());
        assertEquals(label, tips.getItemAtPosition(0));
        chooseTip(tips, label);
        GridView grid = search.findViewById(R.id.grid_view);
        assertEquals(helper().queryLabelFrom59(label).size(), grid.getAdapter().getCount());
    }

    @Test
    public void multiLabelSearch3FindsPhotosAndKeepsTheOldResultsUsableAfterAnEmptySearch() throws Exception {
        Activity main = mainOnGallery();
        String label = biggestPersonLabel();
        main.findViewById(R.id.rl_search).performClick();
        Activity search = Device.open(Device.next(main));
        assertEquals(MultiLabelSearchActivity3.class, search.getClass());
        // The input is a group of chips; its last child is the editable text field the user types
        // into.
        ViewGroup chips = search.findViewById(R.id.search_et_input);
        TextView input = (TextView) chips.getChildAt(chips.getChildCount() - 1);
        ListView tips = search.findViewById(R.id.search_lv_tips);
        type(input, "花");
        type(input, label.substring(0, 1));
        assertEquals(1, tips.getCount());
        chooseTip(tips, label);
        GridView grid = search.findViewById(R.id.grid_view);
        int found = helper().queryLabelFrom59(label).size();
        assertEquals(found, grid.getAdapter().getCount());

        // A search with no result must leave the previous grid in place.
        type(input, "烟花");
        chooseTip(tips, "烟花");
        assertEquals("没有该标签的图片,请重新搜索", ShadowToast.getTextOfLatestToast());
        // Tapping the old grid after the empty search must still open the pager over the old
        // results, at 1/found.
        tapCell(grid, 0);
        assertEquals("1/" + found, text(search, R.id.tv_title_label));
    }

    @Test
    public void multiLabelSearch3ClosesThePagerWhenItsLastPhotoIsDeleted() throws Exception {
        Activity main = mainOnGallery();
        String label = biggestPersonLabel();
        int found = helper().queryLabelFrom59(label).size();
        main.findViewById(R.id.rl_search).performClick();
        Activity search = Device.open(Device.next(main));
        ViewGroup chips = search.findViewById(R.id.search_et_input);
        type((TextView) chips.getChildAt(chips.getChildCount() - 1), label);
        chooseTip(search.findViewById(R.id.search_lv_tips), label);
        tapCell(search.findViewById(R.id.grid_view), 0);
        // One delete per found photo, so the last delete empties the pager.
        for (int i = 0; i < found; i++) {
            delete(search);
        }
        assertEquals(View.GONE, search.findViewById(R.id.fl_pagerview).getVisibility());
    }

    @Test
    public void albumScreenSharesShowsDetailsTogglesFavouriteAndDeletes() throws Exception {
        Activity main = mainOnGallery();
        Activity album = openAllPhotosAlbum(main);
        GridView grid = album.findViewById(R.id.gridView);
        int hills = 0;
        // Finds the landscape's index in all(); the grid is assumed to list photos in the same
        // order.
        while (!all().get(hills).getPath().endsWith("hills.jpg")) {
            hills++;
        }
        LocalFile photo = all().get(hills);
        tapCell(grid, hills);
        // The title counts from one, so index hills shows as hills + 1 over the four photos.
        assertEquals((hills + 1) + "/4", text(album, R.id.tv_title_label));
        assertEquals(photo.getOriginalUri(), sharedUri(album));

        album.findViewById(R.id.rbtn_detail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The detail dialog must list the same labels the helper stored for this photo.
        assertEquals(storedLabels(photo.getMediaID()), labels(((TextView) dialog.findViewById(R.id.tv_label)).getText()));
        assertTrue(((TextView) dialog.findViewById(R.id.tv_photo_addr)).getText().toString().startsWith("位置：上海市"));
        // The date comes from the EXIF value "2019:05:01 10:00:00" set in mainOnGallery, shown
        // with slashes.
        assertEquals("时间：2019/05/01", ((TextView) dialog.findViewById(R.id.tv_photo_time)).getText().toString());
        dialog.dismiss();

        // Each click toggles the favourite flag, so two clicks return the photo to not favourite.
        album.findViewById(R.id.ll_favourites).performClick();
        assertTrue(helper().isFavourites(photo.getMediaID()));
        album.findViewById(R.id.ll_favourites).performClick();
        assertFalse(helper().isFavourites(photo.getMediaID()));

        // Back closes the pager, so the next tap opens it again on the second photo.
        album.findViewById(R.id.iv_back).performClick();
        tapCell(grid, 1);
        // Both photos are read before the delete, while all() still holds them.
        LocalFile second = all().get(1);
        LocalFile third = all().get(2);
        delete(album);
        assertEquals("2/3", text(album, R.id.tv_title_label));
        assertEquals(3, ((GridView) album.findViewById(R.id.gridView)).getAdapter().getCount());
        // The deleted photo's uri must no longer return a row from the content resolver.
        try (Cursor row = album.getContentResolver().query(Uri.parse(second.getOriginalUri()), null, null, null, null)) {
            assertEquals(0, row.getCount());
        }
        // The photo now on screen is the one share and favourite act on.
        assertEquals(third.getOriginalUri(), sharedUri(album));
        // The favourite must land on the photo now shown (the former third), not on the deleted
        // one.
        album.findViewById(R.id.ll_favourites).performClick();
        assertTrue(helper().isFavourites(third.getMediaID()));
    }

    @Test
    public void anAlbumWhoseLastPhotoWasDeletedOpensEmpty() throws Exception {
        Activity main = mainOnGallery();
        ListView folders = main.findViewById(R.id.lv_album);
        Device.waitFor(() -> folders.getAdapter() != null);
        int row = 0;
        // Builds each folder row and stops at the first whose name ends in "(1)", a folder with
        // exactly one photo.
        while (!text(folders.getAdapter().getView(row, null, folders), R.id.tv_album_name).endsWith("(1)")) {
            row++;
        }
        // Clicks through the list's item-click listener with a null view, so the listener must not
        // rely on the clicked view.
        folders.performItemClick(null, row, row);
        Activity album = Device.open(Device.next(main));
        GridView grid = album.findViewById(R.id.gridView);
        Device.waitFor(() -> grid.getAdapter() != null);
        tapCell(grid, 0);
        // Deletes the folder's only photo.
        delete(album);

        // Opening the same folder again must give an empty grid, not a stale photo.
        folders.performItemClick(null, row, row);
        GridView emptied = Device.open(Device.next(main)).findViewById(R.id.gridView);
        Device.waitFor(() -> emptied.getAdapter() != null);
        assertEquals(0, emptied.getAdapter().getCount());
    }

    @Test
    public void favouritesListTheFavouritePhotos() throws Exception {
        Activity main = mainOnGallery();
        Activity album = openAllPhotosAlbum(main);
        // Position 2 is the third photo, whose uri the favourites grid must show below.
        tapCell(album.findViewById(R.id.gridView), 2);
        album.findViewById(R.id.ll_favourites).performClick();

        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        main.findViewById(R.id.rl_favourites).performClick();
        Intent open = Device.next(main);
        // The favourites entry opens the album screen with TYPE 2.
        assertEquals(2, open.getIntExtra("TYPE", 0));
        Activity favourites = Device.open(open);
        GridView grid = favourites.findViewById(R.id.gridView);
        Device.waitFor(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(all().get(2).getOriginalUri(), ((LocalFile) grid.getAdapter().getItem(0)).getOriginalUri());
    }

    @Test
    public void unmarkingAFavouriteInItsPagerSelectsTheNextOne() throws Exception {
        Activity main = mainOnGallery();
        Activity album = openAllPhotosAlbum(main);
        // Marks the second and third photos as favourites, closing the pager after each one.
        for (int cell = 1; cell <= 2; cell++) {
            tapCell(album.findViewById(R.id.gridView), cell);
            album.findViewById(R.id.ll_favourites).performClick();
            album.findViewById(R.id.iv_back).performClick();
        }
        main.findViewById(R.id.rbtn_my).performClick();
        Device.idle();
        main.findViewById(R.id.rl_favourites).performClick();
        Activity favourites = Device.open(Device.next(main));
        GridView grid = favourites.findViewById(R.id.gridView);
        Device.waitFor(() -> grid.getAdapter() != null);
        // Read before the first favourite is unmarked, while the grid still lists it second.
        LocalFile next = (LocalFile) grid.getAdapter().getItem(1);
        tapCell(grid, 0);
        favourites.findViewById(R.id.ll_favourites).performClick();
        // After the shown photo stops being a favourite, the pager must move on to the next
        // favourite.
        assertEquals(next.getOriginalUri(), sharedUri(favourites));
    }

    @Test
    public void photoAlbumDetailActivityOpensAPhotosDetails() throws Exception {
        mainOnGallery();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAlbumDetailActivity.class);
        // With this LABEL, the screen lists every photo, and with TYPE 1 a tapped cell opens the
        // details screen instead of a pager.
        intent.putExtra("LABEL", ALL);
        intent.putExtra("TYPE", 1);
        Activity album = Device.open(intent);
        GridView grid = album.findViewById(R.id.gridView);
        Device.waitFor(() -> grid.getAdapter() != null);
        tapCell(grid, 3);
        Intent details = Device.next(album);
        assertEquals(ImgDetailInfoAcitvity.class.getName(), details.getComponent().getClassName());
        assertEquals(all().get(3).getOriginalUri(), details.getStringExtra("select_img_uri_str"));
        Activity detail = Device.open(details);
        assertEquals(storedLabels(all().get(3).getMediaID()), labelsOn(detail, R.id.tv_label));
    }

    // ---- the gallery and the screens ----

    /**
     * Three face photos (two of one person) and a landscape taken in Shanghai, classified from the
     * start.
     */
    private Activity mainOnGallery() throws Exception {
        // Three faces with person indices 0, 0 and 1, plus a landscape whose EXIF date and GPS
        // position are set.
        File dir = folder.newFolder("gallery");
        Device.addPhoto(RuntimeEnvironment.getApplication(), Photos.face(dir, "anna_1", 0));
        Device.addPhoto(RuntimeEnvironment.getApplication(), Photos.face(dir, "anna_2", 0));
        Device.addPhoto(RuntimeEnvironment.getApplication(), Photos.face(dir, "ben", 1));
        // Degrees, minutes and seconds are turned into decimals: 31 + 14/60 + 17/3600 ≈ 31.2381
        // and 121 + 29/60 + 6/3600 ≈ 121.4850.
        Device.addPhoto(RuntimeEnvironment.getApplication(), Photos.taken(Photos.landscape(dir, "hills", 0),
                "2019:05:01 10:00:00", 31 + 14 / 60.0 + 17 / 3600.0, 121 + 29 / 60.0 + 6 / 3600.0));
        // The login face is written to its own folder, outside the gallery folder.
        Activity main = Device.registerAndLogin(Photos.face(folder.newFolder("me"), "me", 0));
        // The scan runs after login, so the gallery is ready only once all() lists all four
        // photos.
        Device.waitFor(() -> all() != null && all().size() == 4);
        return main;
    }

    /** A thread other than this one that runs code of the class. */
    private static Thread threadRunning(Class<?> type) {
        // getAllStackTraces takes a snapshot; startsWith also matches nested and anonymous
        // classes, whose names are the outer name followed by $.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The current thread is skipped because Robolectric runs the main looper on the
                // test thread, which may itself show fragment frames.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(type.getName())) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    private static LocalImageHelper helper() {
        return LocalImageHelper.getInstance();
    }

    private static List<LocalFile> all() {
        return helper().getLocalFileList_59(ALL);
    }

    /** The person category most gallery photos were filed under. */
    private static String biggestPersonLabel() {
        // Uses a strict comparison, so ties keep the earlier label; with counts 2, 1, 0, 0, 0 the
        // first label wins.
        String best = PERSON.get(0);
        for (String label : PERSON) {
            if (helper().queryLabelFrom59(label).size() > helper().queryLabelFrom59(best).size()) {
                best = label;
            }
        }
        return best;
    }

    private static Activity openAllPhotosAlbum(Activity main) throws Exception {
        ListView folders = main.findViewById(R.id.lv_album);
        Device.waitFor(() -> folders.getAdapter() != null);
        folders.performItemClick(null, 0, 0);
        Intent open = Device.next(main);
        assertEquals(PhotoAlbumDetailActivity2.class.getName(), open.getComponent().getClassName());
        Activity album = Device.open(open);
        GridView grid = album.findViewById(R.id.gridView);
        Device.waitFor(() -> grid.getAdapter() != null);
        return album;
    }

    /** The stored 59-class labels of a photo plus its best fine class. */
    private static Set<String> storedLabels(int mediaId) {
        // A set makes the comparison ignore order and duplicates; the getLabel2023 value of
        // getLabelDateGps is added to the getLabel59 labels.
        Set<String> labels = new HashSet<>(helper().getLabel59(mediaId));
        labels.add(helper().getLabelDateGps(mediaId).getLabel2023());
        return labels;
    }

    /** Waits for the detail screen to finish recognising and reads its labels. */
    private static Set<String> labelsOn(Activity detail, int id) throws Exception {
        TextView label = detail.findViewById(id);
        // The label keeps a progress text until recognition ends, so the test polls before reading
        // it.
        Device.waitFor(() -> !label.getText().toString().contains("识别中"));
        return labels(label.getText());
    }

    private static Set<String> labels(CharSequence text) {
        // Strips the prefix and splits on ", ", so each label becomes one set entry.
        return new HashSet<>(Arrays.asList(text.toString().replace("标签：", "").split(", ")));
    }

    // ---- what a user does ----

    private static void tapCell(GridView grid, int position) {
        // Builds a fresh cell and clicks its image, which depends on the click listener that
        // getView attaches rather than on the grid's item click.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.imageView).performClick();
        Device.idle();
    }

    private static void type(TextView input, String text) {
        // setText fires the field's text watchers as typing would, and it replaces the whole text
        // each time.
        input.setText(text);
        Device.idle();
    }

    private static void chooseTip(ListView tips, String label) {
        for (int i = 0; i < tips.getAdapter().getCount(); i++) {
            if (label.equals(tips.getAdapter().getItem(i))) {
                // Passes the tip's own view, position and id, as a real tap on that row would.
                tips.performItemClick(tips.getAdapter().getView(i, null, tips), i, i);
                Device.idle();
                return;
            }
        }
        // Fails the test when the label is not among the current tips.
        throw new AssertionError("no tip " + label);
    }

    private static void delete(Activity screen) {
        screen.findViewById(R.id.rbtn_delete).performClick();
        // Deleting asks for confirmation, so the latest dialog's confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Device.idle();
    }

    /** Shares the selected photo and returns the uri handed to the chooser. */
    private static String sharedUri(Activity screen) {
        screen.findViewById(R.id.rbtn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser, so the send intent is unwrapped from EXTRA_INTENT
        // before its stream is read.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString();
    }

    private static void swipeLeft(AlbumViewPager pager) {
        // Idling first lets the pager lay out, so getWidth is not zero during the drag.
        Device.idle();
        assertTrue(pager.beginFakeDrag());
        for (int i = 0; i < 6; i++) {
            // Six drags of a tenth of the width move 60% of a page to the left, past halfway, so
            // the pager settles on the next page.
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        // One second of looper time lets the settle scroll finish before the current item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page on screen. */
    private static MatrixImageView page(AlbumViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The pager places each page at its position times its width, so the child at the
            // current item's offset is the one on screen.
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return (MatrixImageView) child;
            }
        }
        throw new AssertionError("no page on screen");
    }

    private static float scale(MatrixImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale in the 3x3 matrix values.
        return values[Matrix.MSCALE_X];
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN);
        touch(view, t, t + 50, MotionEvent.ACTION_UP);
        // Letting 500 ms pass runs out the double-tap wait, so the tap counts as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN);
        touch(view, t, t + 50, MotionEvent.ACTION_UP);
        // The second press comes 150 ms after the first, inside the usual 300 ms double-tap window
        // of GestureDetector.
        touch(view, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(view, t + 150, t + 200, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void touch(View view, long down, long at, int action) {
        // Each event hits the view's centre.
        MotionEvent event = MotionEvent.obtain(down, at, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Obtained events come from a pool, so each is recycled after dispatch.
        event.recycle();
    }

    /** The camera covers the screen, and leaves it. */
    private static void pause(Activity screen) {
        // Each lifecycle call is followed by an idle, so work the callback posts runs before the
        // next step.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        Device.idle();
    }

    private static void resume(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        Device.idle();
    }

    private static String text(Activity screen, int id) {
        // The activity overload reads a view by id on a screen; the View overload below reads one
        // inside a built cell or row.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
