package com.alsania.imageclassify.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alsania.androidsdk.AlsaniaImage;
import com.alsania.androidsdk.FaceCompare;
import com.alsania.imageclassify.bean.LocalFile;
import com.alsania.imageclassify.db.LocalImageHelper;
import com.alsania.imageclassify.utils.FaceFeatureUtils;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The face index of the gallery: for each photo LocalImageHelper has classified (broadcast
 * "com.alsania.imageclassify.img20" with the LocalFile "localImage20"), finds its faces off the
 * main thread and stores each face in Tab_face_feature as "<mediaId>_<n>" (n from 1), its 128
 * floats joined with "," and its box "left,top,right,bottom". Photos without faces get no row.
 */
public class FaceIndexReceiver extends BroadcastReceiver {

    private static final int MAX_FACE = 10;

    /** One worker, so photos are indexed one after another in the order they were classified. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        final LocalFile localFile = intent.getParcelableExtra("localImage20");
        if (localFile == null) {
            return;
        }
        final String configPath = context.getFilesDir().getAbsolutePath() + "/alsania/configure";
        worker.execute(new Runnable() {
            @Override
            public void run() {
                indexFaces(configPath, localFile);
            }
        });
    }

    private static void indexFaces(String configPath, LocalFile localFile) {
        FaceCompare.nativeInit(configPath, 1);
        AlsaniaImage image = FaceFeatureUtils.readImage(localFile.getPath());
        if (image == null) {
            return;
        }
        int[] faces = new int[MAX_FACE * 4];
        int[] landmarks = new int[MAX_FACE * 10];
        int[] count = new int[1];
        float[] scores = new float[MAX_FACE];
        FaceCompare.nativeDetectAndLandmark(image.width, image.height, image.channels, image.data,
                faces, landmarks, count, scores);
        FaceFeatureUtils.printDetectLog(count, faces, landmarks);
        int n = 0;
        for (int i = 0; i < count[0]; i++) {
            float[] feature = new float[128];
            if (FaceCompare.nativeFeature(image.width, image.height, image.channels, image.data,
                    Arrays.copyOfRange(landmarks, i * 10, i * 10 + 10), feature) != 0) {
                continue;
            }
            n++;
            LocalFile face = new LocalFile();
            face.setFaceCountId(localFile.getMediaID() + "_" + n);
            face.setFaceFeature(FaceFeatureUtils.featureToString(feature));
            face.setFaceBbox(faces[i * 4] + "," + faces[i * 4 + 1] + "," + faces[i * 4 + 2] + ","
                    + faces[i * 4 + 3]);
            face.setMediaID(localFile.getMediaID());
            face.setOriginalUri(localFile.getOriginalUri());
            LocalImageHelper.getInstance().insertIntoFeatureSingle(face);
        }
    }
}
