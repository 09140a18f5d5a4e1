/*
 * Net direction of one finished drag, which ObservableListView works out by comparing scrollY at
 * lift with scrollY at touch-down.
 */
package com.obbevel.callrecorder.view.widget.observallistview;

/**
 * Which way a finished drag moved the list: UP when the content moved up (scroll position grew),
 * DOWN when it moved down, STOP when it did not move.
 */
public enum ScrollDirection {
    STOP, UP, DOWN
}
