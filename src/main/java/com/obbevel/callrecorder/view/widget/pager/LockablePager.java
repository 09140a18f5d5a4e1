/*
 * ViewPager subclass that forwards its two constructors and adds no behaviour of its own.
 */
package com.obbevel.callrecorder.view.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager that MainActivity's tab pager builds on.
 */
public class LockablePager extends ViewPager {

    public LockablePager(Context context) {
        super(context);
    }

    public LockablePager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
