/*
 * Receiver of an ObservableListView's reports: onScrollChanged fires for every new offset, and
 * onScrollDirectionChanged fires once per finished gesture.
 */
package com.obbevel.callrecorder.view.widget.observallistview;

/**
 * Receives the scroll reports of an ObservableListView.
 */
public interface ScrollCallbacks {

    /**
     * Called whenever the scroll position changes. firstScroll is true for the first change
     * after a finger went down, dragging while the finger is still down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the finger is lifted (or the gesture cancelled), with the way the drag moved.
     */
    void onScrollDirectionChanged(ScrollDirection scrollDirection);

    void onSearchReset();
}
