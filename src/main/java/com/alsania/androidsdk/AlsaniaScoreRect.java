/*
 * Bundles a count with arrays of rects, landmarks and float scores; the constructor stores the
 * given array references as they are.
 */
package com.alsania.androidsdk;

class AlsaniaScoreRect {
    public int count;
    public AlsaniaRect[] rects;
    public AlsaniaLandmark[] landmarks;
    public float[] scores;

    public AlsaniaScoreRect(int count_, AlsaniaRect[] rects_, AlsaniaLandmark[] landmarks_, float[] scores_) {
        count = count_;
        rects = rects_;
        landmarks = landmarks_;
        scores = scores_;
    }
}
