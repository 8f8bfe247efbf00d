package com.alsania.imageclassify.application;

import android.app.Application;

import com.alsania.imageclassify.db.LocalImageHelper;
import com.lib.alsania.Predictor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app: loads the label data from assets/label, builds the classify and age predictors from
 * assets/model and creates the app-wide LocalImageHelper.
 */
public class PredictApplication extends Application {

    private static final String NO_CATEGORY = "无对应分类";

    private static PredictApplication instance;
    private static Predictor predictor;
    private static Predictor predictorAge;

    /** For each of the 2023 fine classes, its 59-category indexes joined by "," or "-1". */
    public static List<String> idx_2023_59 = new ArrayList<>();
    /** The score a category needs, one per 59 category. */
    public static List<Float> threshold_59 = new ArrayList<>();
    /** The 59 category names, the same strings as ExtraKey. */
    public static List<String> name_59 = new ArrayList<>();
    /** The 2023 fine class names. */
    private static List<String> label_2023 = new ArrayList<>();

    public static PredictApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        List<String> names59 = new ArrayList<>();
        List<Float> thresholds59 = new ArrayList<>();
        for (String[] line : readLabelFile("label/label_59.txt")) {
            names59.add(line[0]);
            thresholds59.add(Float.parseFloat(line[1]));
        }
        List<String> labels2023 = new ArrayList<>();
        List<String> idx2023 = new ArrayList<>();
        for (String[] line : readLabelFile("label/label_2023.txt")) {
            labels2023.add(line[0]);
            idx2023.add(line[1]);
        }
        name_59 = names59;
        threshold_59 = thresholds59;
        label_2023 = labels2023;
        idx_2023_59 = idx2023;
        LocalImageHelper.init(this);
    }

    /** A quarter of the screen width in pixels, the size grid thumbnails are decoded at. */
    public int getQuarterWidth() {
        return getResources().getDisplayMetrics().widthPixels / 4;
    }

    /** The classify model (2023 scores per picture), built on first use. */
    public static synchronized Predictor getPredictor() {
        if (predictor == null) {
            predictor = new Predictor(readModel("model/label.model"));
        }
        return predictor;
    }

    /** The age model, built on first use. */
    public static synchronized Predictor getPredictorAge() {
        if (predictorAge == null) {
            predictorAge = new Predictor(readModel("model/age.model"));
        }
        return predictorAge;
    }

    /** The name of fine class index (0..2022). */
    public static String getLabel(int index) {
        return label_2023.get(index);
    }

    /** The first category fine class index feeds, or "无对应分类" when it feeds none. */
    public static String getName(int index) {
        int index59 = Integer.parseInt(idx_2023_59.get(index).split(",")[0]);
        return index59 == -1 ? NO_CATEGORY : name_59.get(index59);
    }

    /**
     * The categories for fine class scores keyed by class index: each category takes the highest
     * score among its fine classes and is kept when that reaches its threshold. No category kept
     * gives ["无对应分类"]. Both values of the flag use the 59 categories.
     */
    public static ArrayList<String> getVecTag(Map<Integer, Float> scores, boolean is_class_22) {
        float[] result59 = new float[name_59.size()];
        for (Map.Entry<Integer, Float> entry : scores.entrySet()) {
            for (String index : idx_2023_59.get(entry.getKey()).split(",")) {
                int index59 = Integer.parseInt(index);
                if (index59 != -1 && entry.getValue() > result59[index59]) {
                    result59[index59] = entry.getValue();
                }
            }
        }
        ArrayList<String> tags = new ArrayList<>();
        for (int i = 0; i < result59.length; i++) {
            if (result59[i] >= threshold_59.get(i)) {
                tags.add(name_59.get(i));
            }
        }
        if (tags.isEmpty()) {
            tags.add(NO_CATEGORY);
        }
        return tags;
    }

    /** getVecTag over all 2023 scores of one picture. */
    public static ArrayList<String> getTags(float[] scores, boolean is_class_22) {
        Map<Integer, Float> scoreMap = new HashMap<>();
        for (int i = 0; i < scores.length; i++) {
            scoreMap.put(i, scores[i]);
        }
        return getVecTag(scoreMap, is_class_22);
    }

    /** The lines of a label file, each split at its tab into name and value. */
    private List<String[]> readLabelFile(String assetPath) {
        List<String[]> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open(assetPath), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read assets/" + assetPath, e);
        }
        return lines;
    }

    private static byte[] readModel(String assetPath) {
        try (InputStream in = instance.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read assets/" + assetPath, e);
        }
    }
}
