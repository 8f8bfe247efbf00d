/*
 * Checks the face index built during MainActivity3's first scan. Three face photos and a landscape
 * are inserted, the screen is opened, and getAllFaceFeature is read repeatedly until three face
 * rows exist. Each row's face count id is its media id with suffix _1, and the landscape gets no
 * row. The stored features are parsed back to 128 floats and searched with FaceCompare, where
 * another photo of the same face must score above ExtraKey.standardScore and a different face
 * below it.
 */
package com.alsania.imageclassify.service;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;

import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.Device;
import com.alsania.imageclassify.Photos;
import com.alsania.imageclassify.activity.MainActivity3;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.common.ExtraKey;
import com.alsania.imageclassify.db.LocalImageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The face index: the main screen's receiver stores the faces of every photo the first scan
 * classifies.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceIndexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstScanStoresEachFaceAndSearchFindsItsTwin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = tmp.getRoot();
        long anna = mediaId(app, Photos.face(dir, "anna", 0));
        long annaAgain = mediaId(app, Photos.face(dir, "anna again", 0));
        long ben = mediaId(app, Photos.face(dir, "ben", 1));
        File hill = Photos.landscape(dir, "hill", 0);
        // the newest photo is classified, and so indexed, first
        hill.setLastModified(System.currentTimeMillis() + 60000);
        long landscape = mediaId(app, hill);

        // the main screen (reached after login) runs the first scan and registers the receiver
        Device.open(new Intent(app, MainActivity3.class));
        Map<Long, LocalFile> faces = new HashMap<>();
        // The map is rebuilt on every attempt, keyed by media id, so rows from an earlier attempt
        // never linger; the equality check afterwards catches more than three rows.
        Device.waitFor(() -> {
            faces.clear();
            for (LocalFile face : LocalImageHelper.getInstance().getAllFaceFeature()) {
                faces.put((long) face.getMediaID(), face);
            }
            return faces.size() >= 3;
        });
        assertEquals(3, faces.size());
        assertEquals(anna + "_1", faces.get(anna).getFaceCountId());
        assertEquals(ben + "_1", faces.get(ben).getFaceCountId());
        assertFalse(faces.containsKey(landscape));

        // Two 128-float features laid end to end, with ids holding their row ids in the same
        // order.
        float[] gallery = new float[2 * 128];
        int[] ids = {faces.get(annaAgain).getId(), faces.get(ben).getId()};
        float[] query = feature(faces.get(anna));
        System.arraycopy(feature(faces.get(annaAgain)), 0, gallery, 0, 128);
        System.arraycopy(feature(faces.get(ben)), 0, gallery, 128, 128);
        FaceCompare.nativeSearchInit("", gallery, ids, 2);
        float[] scores = new float[2];
        // scores follows the gallery order: index 0 is the same face, index 1 the other face.
        FaceCompare.nativeSearch(query, 2, ids, scores);
        assertTrue("twin " + scores[0], scores[0] > ExtraKey.standardScore);
        assertTrue("other " + scores[1], scores[1] < ExtraKey.standardScore);
    }

    private static long mediaId(Application app, File photo) {
        return ContentUris.parseId(Device.addPhoto(app, photo));
    }

    private static float[] feature(LocalFile face) {
        String[] parts = face.getFaceFeature().split(",");
        // The length is checked before parsing, so a malformed feature string fails clearly.
        assertEquals(128, parts.length);
        float[] feature = new float[128];
        for (int i = 0; i < 128; i++) {
            feature[i] = Float.parseFloat(parts[i]);
        }
        return feature;
    }
}
