/*
 * Holds landmark coordinates as an int array alongside a separately stored length.
 */
package com.alsania.androidsdk;

class AlsaniaLandmark {
    public int[] points;
    public int length;
    public AlsaniaLandmark(int[] points_, int length_) {
        points = points_;
        length = length_;
    }
}
