/*
 * Keeps the context and the label array it was given; all list behaviour, including building each
 * row from the resource, comes from ArrayAdapter.
 */
package com.alsania.imageclassify.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

public class LabelSearchLabelAdapter extends ArrayAdapter<String> {
    Context context;
    String[] labels;
    public LabelSearchLabelAdapter(@NonNull Context context, int resource, @NonNull String[] objects) {
        super(context, resource, objects);
        this.context = context;
        labels = objects;
    }

}
