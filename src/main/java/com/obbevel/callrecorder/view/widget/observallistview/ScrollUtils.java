/*
 * Small numeric helper for bounding values derived from scroll positions.
 */
package com.obbevel.callrecorder.view.widget.observallistview;

public class ScrollUtils {

    /**
     * Returns value limited to the range min..max.
     */
    public static float clamp(float value, float min, float max) {
        // max is applied last, so when min exceeds max the result is max; for example, clamp(1, 5,
        // 3) gives 3.
        return Math.min(Math.max(value, min), max);
    }
}
