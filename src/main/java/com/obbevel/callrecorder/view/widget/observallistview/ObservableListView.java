/*
 * Tracks how far a list has scrolled in pixels and how each finger gesture moved it, and forwards
 * both to one registered ScrollCallbacks. Row heights are recorded as rows become visible, and
 * onScrollChanged sums them to rebuild the offset. dispatchTouchEvent brackets each gesture, so
 * scrollY, dragStartScrollY and the two flags are shared between the two overrides. Reports are
 * sent only after setScrollViewCallbacks has been given a non-null target.
 */
package com.obbevel.callrecorder.view.widget.observallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that reports its scroll position and the direction of each drag to ScrollCallbacks.
 */
public class ObservableListView extends ListView {

    /**
     * Null until set; every report is skipped while it is null.
     */
    private ScrollCallbacks callbacks;
    // Heights of the rows seen so far, by position, to work out how far the list has scrolled.
    private SparseIntArray rowHeights = new SparseIntArray();
    /**
     * Last offset computed by onScrollChanged; a report fires only when a newly computed value
     * differs from it.
     */
    private int scrollY;
    /**
     * Snapshot of scrollY taken at the finger's down event and compared at up or cancel.
     */
    private int dragStartScrollY;
    private boolean dragging;
    private boolean firstScroll;

    public ObservableListView(Context context) {
        super(context);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Pixels scrolled from the top of the list, counted from the rows measured so far.
     */
    public int getCurrentScrollY() {
        return scrollY;
    }

    // AbsListView calls this after every layout and every scroll step of its rows.
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int newScrollY = 0;
        if (getChildCount() > 0) {
            int first = getFirstVisiblePosition();
            for (int i = 0; i < getChildCount(); i++) {
                // Heights are cached by adapter position so rows that have scrolled off the top
                // can still be summed later. A row never seen reads as 0 from the SparseIntArray,
                // so its height is left out of the total.
                rowHeights.put(first + i, getChildAt(i).getHeight());
            }
            // Hidden part of the first visible row: for example, top padding 8 and a child top of
            // -30 give 38.
            newScrollY = getPaddingTop() - getChildAt(0).getTop();
            for (int i = 0; i < first; i++) {
                // Continuing the example, with first visible position 2, two cached rows of 100
                // and a divider of 2 add 204, giving a scrollY of 242.
                newScrollY += rowHeights.get(i) + getDividerHeight();
            }
        }
        // Layout passes that leave the offset unchanged produce no report.
        if (newScrollY != scrollY) {
            scrollY = newScrollY;
            if (callbacks != null) {
                callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            }
            // Only the first change after a down event carries firstScroll true.
            firstScroll = false;
        }
    }

    // Touches are followed here rather than in onTouchEvent, which misses the down event when a
    // row takes it.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Set before super dispatches the event, so scroll changes caused during the gesture
            // are reported with dragging true.
            dragging = true;
            firstScroll = true;
            dragStartScrollY = scrollY;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        // Read after super has handled the up, so scrollY already includes the drag's last
        // movement. Changes after the lift, such as a fling, arrive only through onScrollChanged
        // with dragging false.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            firstScroll = false;
            if (callbacks != null) {
                ScrollDirection direction = ScrollDirection.STOP;
                // Example: a drag starting at 100 and ending at 250 reports UP, one ending at 40
                // reports DOWN, and no net change reports STOP.
                if (scrollY > dragStartScrollY) {
                    direction = ScrollDirection.UP;
                } else if (scrollY < dragStartScrollY) {
                    direction = ScrollDirection.DOWN;
                }
                callbacks.onScrollDirectionChanged(direction);
            }
        }
        return handled;
    }
}
