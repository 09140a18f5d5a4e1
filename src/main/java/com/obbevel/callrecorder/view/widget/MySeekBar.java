/*
 * setEnable only gates onTouchEvent. Progress set from code and the bar's drawing are unaffected,
 * unlike setEnabled, which also changes the look.
 */
package com.obbevel.callrecorder.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar that can be made to ignore touches while it keeps its normal look.
 */
public class MySeekBar extends SeekBar {

    /**
     * True by default, so a new bar responds to touches until setEnable(false) is called.
     */
    private boolean enable = true;

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled a touch neither moves the thumb nor is consumed.
        return enable && super.onTouchEvent(event);
    }
}
