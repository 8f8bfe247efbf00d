/*
 * Orders LocalFile items by media ID from highest to lowest, e.g. IDs 3, 9, 5 sort as 9, 5, 3.
 */
package com.alsania.imageclassify.utils;

import com.alsania.imageclassify.bean.LocalFile;

import java.util.Comparator;

public class OrderSortUtil implements Comparator<LocalFile>{


    @Override
    public int compare(LocalFile outObject, LocalFile inObject) {
        return inObject.getMediaID() - outObject.getMediaID();
    }
}
