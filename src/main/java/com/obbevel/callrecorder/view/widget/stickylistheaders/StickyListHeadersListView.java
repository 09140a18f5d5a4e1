/*
 * Frame layout holding one ObservableListView that shows grouped rows, with a header above each
 * group's first row. setAdapter wraps the user adapter in HeaderAdapter, whose getView builds one
 * RowView per position holding an optional header and the item view. Positions and item ids pass
 * straight through, so click listeners and setSelection use the user adapter's positions. Padding
 * and over-scroll settings given to the frame are moved onto the inner list, and scroll reports
 * come from that list's ScrollCallbacks.
 */
package com.obbevel.callrecorder.view.widget.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obbevel.callrecorder.view.widget.observallistview.ObservableListView;
import com.obbevel.callrecorder.view.widget.observallistview.ScrollCallbacks;

/**
 * Wraps an ObservableListView and shows a header above the first row of each group of adjacent
 * rows that share a header id. List positions stay those of the adapter.
 */
public class StickyListHeadersListView extends FrameLayout {

    /**
     * Created in the constructor and never replaced; the setPadding and setOverScrollMode
     * overrides treat null as "the superclass constructor is still running".
     */
    private ObservableListView list;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        list = new ObservableListView(context);
        // The layout's padding and clipToPadding go to the list, so its rows scroll through the padding.
        list.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        list.setClipToPadding(getClipToPadding());
        // Called on super so the frame drops its own padding without going through the override,
        // which would overwrite the padding just given to the list.
        super.setPadding(0, 0, 0, 0);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The returned list's adapter is the HeaderAdapter wrapper, not the adapter passed to
     * setAdapter.
     */
    public ListView getWrappedList() {
        return list;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        // A new wrapper is made on every call; null clears the list's adapter.
        list.setAdapter(adapter != null ? new HeaderAdapter(adapter) : null);
    }

    /**
     * Headers always scroll with their rows; every caller turns stickiness off.
     */
    public void setAreHeadersSticky(boolean areHeadersSticky) {
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        list.setOnItemLongClickListener(listener);
    }

    /**
     * Counts the inner list's own ListView header views, not the group headers drawn inside rows.
     */
    public int getHeaderViewsCount() {
        return list.getHeaderViewsCount();
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        list.setScrollViewCallbacks(callbacks);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Once the list exists, all padding goes to it and the frame's own padding stays zero.
        // Before that, the call lands on the frame, whose padding the constructor then moves to
        // the list.
        if (list != null) {
            list.setPadding(left, top, right, bottom);
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        super.setOverScrollMode(mode);
        // The View constructor calls this before the list exists.
        if (list != null) {
            list.setOverScrollMode(mode);
        }
    }

    /**
     * A row of the list: the adapter's header view (shown only above the first row of a group)
     * followed by the adapter's item view.
     */
    private static class RowView extends LinearLayout {
        /**
         * Header and item currently attached, kept so the next getView can hand them back to the
         * user adapter as convertView.
         */
        View header;
        View item;

        RowView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void update(View header, View item) {
            // A different header view replaces the old one at index 0, keeping it above the item;
            // the same view returned again is left in place.
            if (header != null && header != this.header) {
                if (this.header != null) {
                    removeView(this.header);
                }
                this.header = header;
                // A tap on a header is taken by the header, so it does not click the row below.
                header.setClickable(true);
                addView(header, 0);
            }
            if (this.header != null) {
                // A row that is not a group's first keeps its old header view but hides it with
                // GONE, so it takes no space and can be reused when the row is recycled for a
                // group start.
                this.header.setVisibility(header != null ? VISIBLE : GONE);
            }
            // The item view is swapped only when the adapter returned a view other than the one
            // passed in as convertView.
            if (item != this.item) {
                if (this.item != null) {
                    removeView(this.item);
                }
                this.item = item;
                addView(item);
            }
        }
    }

    /**
     * Passes everything to the user adapter, one row per adapter position, and wraps each item
     * view in a RowView. Data set observers go to the user adapter, so its notifyDataSetChanged
     * reaches the list.
     */
    private static class HeaderAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter adapter;

        HeaderAdapter(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because the list only ever receives views created by this method.
            RowView row = convertView != null ? (RowView) convertView : new RowView(parent.getContext());
            View item = adapter.getView(position, row.item, row);
            View header = null;
            // Position 0 always gets a header; a later position gets one when its id differs from
            // the previous position's. For example, ids 7, 7, 9 put headers on positions 0 and 2.
            if (position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1)) {
                header = adapter.getHeaderView(position, row.header, row);
            }
            row.update(header, item);
            return row;
        }
    }
}
