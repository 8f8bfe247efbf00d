package com.alsania.androidsdk;

/**
 * One detected face rectangle, the element type of AlsaniaScoreRect.rects.
 */
class AlsaniaRect {
}
