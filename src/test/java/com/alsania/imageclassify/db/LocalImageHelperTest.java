/*
 * Exercises the LocalImageHelper singleton against photos inserted into Robolectric's media store.
 * As asserted here, initImage returns 1 for a first scan and 2 when a stored scan exists.
 * updateImage then classifies only new media ids and removes rows whose files are gone, including
 * favourites. Every classified photo shows up as an img20 broadcast, and classified reads those
 * broadcasts in order to tell which photos were sent to the classifier. PredictApplication.getTags
 * is checked on its own with a hand-filled score array.
 */
package com.alsania.imageclassify.db;

import android.content.ContentUris;
import android.content.Intent;

import com.alsania.imageclassify.Device;
import com.alsania.imageclassify.Photos;
import com.alsania.imageclassify.application.PredictApplication;
import com.alsania.imageclassify.bean.LocalFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album job: the first scan classifies the media store's photos into category albums, a
 * later start classifies only new photos and drops vanished ones.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImageHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cast to PredictApplication, the application class Robolectric creates for this app, so it
     * can be passed to LocalImageHelper.init.
     */
    private final PredictApplication app = (PredictApplication) RuntimeEnvironment.getApplication();

    @Test
    public void firstScanFillsAlbumsAndSecondStartClassifiesOnlyNewPhotos() throws Exception {
        File dir = tmp.getRoot();
        File annaPicture = Photos.face(dir, "anna", 0);
        int anna = add(annaPicture);
        int snow = add(Photos.landscape(dir, "snow", 4));
        int night = add(Photos.landscape(dir, "night", 1));

        LocalImageHelper helper = LocalImageHelper.getInstance();
        // 1 marks a first scan, when no earlier scan is stored.
        assertEquals(1, helper.initImage());
        assertEquals(3, helper.queryAllClassifyImg());
        List<String> annaLabels = helper.getLabel59(anna);
        // A face picture may get several labels, so only 女士 is required; every label found is then
        // checked against its album below.
        assertTrue(annaLabels.toString(), annaLabels.contains("女士"));
        assertEquals(Arrays.asList("雪景"), helper.getLabel59(snow));
        assertEquals(Arrays.asList("夜景"), helper.getLabel59(night));
        // Compared as sets because the album order is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(anna, snow, night)),
                new HashSet<>(ids(helper.getLocalFileList_59("所有图片"))));
        for (String label : annaLabels) {
            assertTrue(label, ids(helper.getLocalFileList_59(label)).contains(anna));
        }

        // the next start of the app: a new helper, the stored scan, one photo added since
        File copy = new File(dir, "anna copy.jpg");
        // A byte-identical copy, so the update classifies the same picture and its labels can be
        // compared with the first scan's at the end.
        Files.copy(annaPicture.toPath(), copy.toPath());
        int annaCopy = add(copy);
        // Counts the broadcasts so far, so only those sent later are checked.
        int sent = classified().size();
        // init replaces the singleton as a restart would; the new helper must find the stored scan
        // and return 2.
        LocalImageHelper.init(app);
        helper = LocalImageHelper.getInstance();
        assertEquals(2, helper.initImage());
        helper.updateImage();
        // Only the broadcasts after sent: exactly the copy's id, so the three photos already
        // classified were not sent again.
        List<Integer> classifiedNow = classified().subList(sent, classified().size());
        assertEquals(Arrays.asList(annaCopy), classifiedNow);
        assertEquals(4, helper.queryAllClassifyImg());
        // the same picture gets the same labels from the first scan and from the update
        assertEquals(annaLabels, helper.getLabel59(annaCopy));
        assertEquals(4, helper.getLocalFileList_59("所有图片").size());
        assertTrue(helper.getUpdate_59().containsAll(annaLabels));
    }

    @Test
    public void categoryTakesItsBestFineScoreAgainstItsThreshold() {
        // Every entry starts at 0.02 so that only the indices set below can pass a threshold.
        float[] scores = new float[2023];
        Arrays.fill(scores, 0.02f);
        scores[3] = 0.8f;     // 男士, the best of its category ...
        scores[10] = 0.1f;    // ... not the last one
        scores[29] = 0.35f;   // 男士 and 女士
        scores[61] = 0.3f;    // 老人, exactly its threshold
        scores[95] = 0.29f;   // 小孩, just below
        scores[1800] = 0.99f; // no category
        // Index 1800 scores 0.99 but belongs to no category, so it adds nothing; 小孩 at 0.29 stays
        // out while 老人 at exactly 0.3 is kept.
        assertEquals(Arrays.asList("男士", "女士", "老人"), PredictApplication.getTags(scores, true));

        // With only a below-threshold 小孩 score and an uncategorised index, no category passes,
        // giving the single 无对应分类 label.
        scores = new float[2023];
        scores[95] = 0.29f;
        scores[2000] = 0.99f;
        assertEquals(Arrays.asList("无对应分类"), PredictApplication.getTags(scores, true));
    }

    @Test
    public void exifGpsIsStoredAsSignedDegrees() throws Exception {
        // EXIF coordinates south and west of zero, so both stored values must keep their minus
        // sign.
        int id = add(Photos.taken(Photos.landscape(tmp.getRoot(), "beach", 3), null, -22.9068, -43.1729));

        LocalImageHelper helper = LocalImageHelper.getInstance();
        helper.initImage();
        LocalFile stored = helper.getOneImgAllDataByImageid(id);
        // Stored as float, hence the 0.0001 tolerance.
        assertEquals(-22.9068f, stored.getLatitude(), 0.0001f);
        assertEquals(-43.1729f, stored.getLongitude(), 0.0001f);
    }

    @Test
    public void updateDropsPhotosWhoseFileIsGone() throws Exception {
        File dir = tmp.getRoot();
        File gonePicture = Photos.landscape(dir, "forest", 5);
        int gone = add(gonePicture);
        int kept = add(Photos.landscape(dir, "city", 2));
        LocalImageHelper helper = LocalImageHelper.getInstance();
        helper.initImage();
        // Marks the photo as a favourite through its content URI built from the media id, so the
        // update must remove that too.
        helper.insertFavouriteImg("content://media/external/images/media/" + gone, gone);
        // Deletes only the file; the media store row for the id stays.
        assertTrue(gonePicture.delete());

        int sent = classified().size();
        helper.updateImage();
        // The vanished id must leave the all-images table, its labels and favourites, while the
        // kept photo keeps its labels.
        assertEquals(0, helper.isExistInTab_all_img(gone));
        assertTrue(helper.getLabel59(gone).isEmpty());
        assertFalse(helper.isFavourites(gone));
        assertEquals(Arrays.asList(kept), ids(helper.getLocalFileList_59("所有图片")));
        assertFalse(helper.getLabel59(kept).isEmpty());
        // An unchanged broadcast count means the update classified nothing.
        assertEquals(sent, classified().size());
    }

    private int add(File picture) {
        // The id from the inserted photo's URI, narrowed to int as the helper's ids are.
        return (int) ContentUris.parseId(Device.addPhoto(app, picture));
    }

    /** The media ids of the photos classified so far, in order (one broadcast each). */
    private List<Integer> classified() {
        List<Integer> ids = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only img20 broadcasts mark a classified photo; other broadcasts are skipped.
            if ("com.alsania.imageclassify.img20".equals(intent.getAction())) {
                LocalFile file = intent.getParcelableExtra("localImage20");
                ids.add(file.getMediaID());
            }
        }
        return ids;
    }

    private static List<Integer> ids(List<LocalFile> files) {
        List<Integer> ids = new ArrayList<>();
        for (LocalFile file : files) {
            ids.add(file.getMediaID());
        }
        return ids;
    }
}
