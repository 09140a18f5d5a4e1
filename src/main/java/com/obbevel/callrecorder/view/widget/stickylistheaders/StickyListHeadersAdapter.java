/*
 * Contract used by StickyListHeadersListView to group rows: besides the normal ListAdapter views,
 * it supplies a group id for each position and a header view for each group's first row.
 */
package com.obbevel.callrecorder.view.widget.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose rows are grouped under headers. Adjacent rows with the same header id
 * share one header, shown above the first of them.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * Compared only with the previous position's id, so equal ids that are not adjacent start
     * separate groups.
     */
    long getHeaderId(int position);

    /**
     * Called only for the first row of a group; convertView is the header view that the recycled
     * row last held, or null.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
