/*
 * Keeps one process-wide start time in a static field, so every caller reads the same timer.
 */
package com.obbevel.callrecorder.model.timer;

/**
 * Measures the current call from the moment its recording starts, on the same wall clock that
 * CallRecordService uses for its start and stop times. Until start, and after reset, the elapsed
 * time is 0.
 */
public class CallTimer {
    /**
     * -1 marks the timer as not started, and getElapsedSeconds treats any negative value that way.
     */
    private static long startTime = -1L;

    public static void start() {
        startTime = System.currentTimeMillis();
    }

    public static double getElapsedSeconds() {
        if (startTime < 0) {
            return 0;
        }
        // Example: a start 2500 ms ago gives 2.5 seconds.
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    public static void reset() {
        startTime = -1L;
    }
}
