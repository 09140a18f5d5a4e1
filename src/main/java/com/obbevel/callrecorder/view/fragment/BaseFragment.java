/*
 * Defines what MainActivity needs from each tab page. Subclasses supply the list view, the loading
 * state, search handling and action-mode ending, and the shared methods route the activity's calls
 * to them.
 */
package com.obbevel.callrecorder.view.fragment;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.obbevel.callrecorder.view.actionmode.ActionModeHost;

/**
 * A page of MainActivity's tabs. The activity passes search text to it, ends its action mode and
 * scrolls its list back to the top through the methods here.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * A null query clears the filter.
     */
    public void filter(String query) {
        // Passes the query straight to the subclass, null included.
        onSearchQueryChanged(query);
    }

    public void refresh() {
        // In this base form, refreshing only ends the action mode; no data is reloaded.
        finishActionMode();
    }

    public void scrollToTop() {
        ListView listView = getListView();
        // null until the page's view has been created
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * The hosting activity when it implements ActionModeHost, else null.
     */
    public ActionModeHost getActionModeHost() {
        // instanceof is false for a null activity, so a detached fragment also gets null.
        if (getActivity() instanceof ActionModeHost) {
            return (ActionModeHost) getActivity();
        }
        return null;
    }

    public abstract void finishActionMode();

    public abstract boolean isLoading();

    public abstract ListView getListView();

    public abstract void onSearchQueryChanged(String query);
}
