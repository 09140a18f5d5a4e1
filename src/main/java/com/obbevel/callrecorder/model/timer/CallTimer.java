package com.obbevel.callrecorder.model.timer;

import android.os.SystemClock;

/**
 * Measures the current call from the moment its recording starts. Until start, and after reset,
 * the elapsed time is 0.
 */
public class CallTimer {
    private static long startTime = -1L;

    public static void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public static double getElapsedSeconds() {
        if (startTime < 0) {
            return 0;
        }
        return (SystemClock.elapsedRealtime() - startTime) / 1000.0;
    }

    public static void reset() {
        startTime = -1L;
    }
}
