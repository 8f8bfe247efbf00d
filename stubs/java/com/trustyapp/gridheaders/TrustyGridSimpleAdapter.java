package com.trustyapp.gridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Stands for the sticky-header grid library's TrustyGridSimpleAdapter, written from this app's
 * adapters: a list adapter whose items fall into runs sharing a header id, each run shown under a
 * header view made for its first item.
 */
public interface TrustyGridSimpleAdapter extends ListAdapter {

    /** Items next to each other with the same id share one header. */
    long getHeaderId(int position);

    /** The header of the run that starts at position, in the manner of getView. */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
