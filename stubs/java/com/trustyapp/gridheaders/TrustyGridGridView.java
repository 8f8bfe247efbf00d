package com.trustyapp.gridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the sticky-header grid library's TrustyGridGridView, written from this app's
 * callers (MySelfieByFeatureActivity, MyAddressListActivity): a GridView that, given a
 * TrustyGridSimpleAdapter, shows a full-width header row above each run of items with the same
 * header id and starts each run on a new row. The adapter's getView and the item click listener
 * get the adapter's own positions.
 */
public class TrustyGridGridView extends GridView {

    private HeaderAdapter headerAdapter;

    public TrustyGridGridView(Context context) {
        super(context);
        setClipChildren(false);
    }

    public TrustyGridGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    public TrustyGridGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (headerAdapter != null) {
            headerAdapter.release();
        }
        headerAdapter = adapter instanceof TrustyGridSimpleAdapter
                ? new HeaderAdapter((TrustyGridSimpleAdapter) adapter) : null;
        super.setAdapter(headerAdapter != null ? headerAdapter : adapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = headerAdapter != null ? headerAdapter.positions.get(position) : position;
                listener.onItemClick(parent, view, itemPosition, id);
            }
        });
    }

    /** The header rows depend on the number of columns, known only once measured. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerAdapter != null && getNumColumns() > 0 && getNumColumns() != headerAdapter.columns) {
            headerAdapter.columns = getNumColumns();
            headerAdapter.rebuild();
            headerAdapter.notifyDataSetChanged();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The grid's cells: for each run a header row (the header, then invisible copies that give
     * the row's other cells their height), the run's items, and blanks to the end of its last row.
     */
    private class HeaderAdapter extends BaseAdapter {
        private static final int ITEM = 0;
        private static final int HEADER = 1;
        private static final int HEADER_FILLER = 2;
        private static final int BLANK = 3;

        private final TrustyGridSimpleAdapter adapter;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuild();
                notifyDataSetInvalidated();
            }
        };
        int columns = 1;
        /** Per cell its kind and the adapter position it shows (for a blank: the item before it). */
        final List<Integer> kinds = new ArrayList<>();
        final List<Integer> positions = new ArrayList<>();

        HeaderAdapter(TrustyGridSimpleAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
            rebuild();
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        void rebuild() {
            kinds.clear();
            positions.clear();
            int count = adapter.getCount();
            int i = 0;
            while (i < count) {
                int first = i;
                long headerId = adapter.getHeaderId(first);
                for (int column = 0; column < columns; column++) {
                    add(column == 0 ? HEADER : HEADER_FILLER, first);
                }
                do {
                    add(ITEM, i++);
                } while (i < count && adapter.getHeaderId(i) == headerId);
                for (int n = i - first; n % columns != 0; n++) {
                    add(BLANK, i - 1);
                }
            }
        }

        private void add(int kind, int position) {
            kinds.add(kind);
            positions.add(position);
        }

        @Override
        public int getCount() {
            return kinds.size();
        }

        @Override
        public Object getItem(int position) {
            return kinds.get(position) == ITEM ? adapter.getItem(positions.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            return kinds.get(position) == ITEM ? adapter.getItemId(positions.get(position)) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return kinds.get(position) == ITEM && adapter.isEnabled(positions.get(position));
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            switch (kinds.get(position)) {
                case ITEM:
                    return adapter.getItemViewType(positions.get(position));
                case BLANK:
                    return adapter.getViewTypeCount() + 1;
                default:
                    return adapter.getViewTypeCount();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = kinds.get(position);
            if (kind == ITEM) {
                return adapter.getView(positions.get(position), convertView, parent);
            }
            if (kind == BLANK) {
                return convertView != null ? convertView : new Blank(getContext());
            }
            HeaderCell cell = convertView != null ? (HeaderCell) convertView : new HeaderCell(getContext());
            View old = cell.getChildAt(0);
            View header = adapter.getHeaderView(positions.get(position), old, parent);
            if (header != old) {
                cell.removeAllViews();
                cell.addView(header);
            }
            header.setVisibility(kind == HEADER ? VISIBLE : INVISIBLE);
            return cell;
        }
    }

    /** Lays its header view out at the grid's full width, drawn across the row's other cells. */
    private class HeaderCell extends ViewGroup {

        HeaderCell(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View header = getChildAt(0);
            TrustyGridGridView grid = TrustyGridGridView.this;
            int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View header = getChildAt(0);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
    }

    /**
     * Fills the rest of a run's last row. The grid starts the next row below the last cell of a
     * row, so a blank is as tall as the cell before it (added and measured just before it).
     */
    private class Blank extends View {

        Blank(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            TrustyGridGridView grid = TrustyGridGridView.this;
            int index = grid.indexOfChild(this);
            View before = index > 0 ? grid.getChildAt(index - 1) : null;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), before != null ? before.getMeasuredHeight() : 0);
        }
    }
}
