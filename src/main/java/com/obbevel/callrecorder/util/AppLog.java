/*
 * Thin wrappers over android.util.Log for five levels; each substitutes this class's simple name
 * for a null tag and an empty string for a null message, so callers may pass nulls freely.
 */
package com.obbevel.callrecorder.util;

import android.util.Log;

public class AppLog {
  /**
   * Fallback tag, "AppLog", used whenever a caller passes a null tag.
   */
  private static final String TAG = AppLog.class.getSimpleName();

  public static void logInfo(String tag, String message) {
    Log.i(tag != null ? tag : TAG, message != null ? message : "");
  }

  public static void logError(String tag, String message) {
    Log.e(tag != null ? tag : TAG, message != null ? message : "");
  }

  public static void logVerbose(String tag, String message) {
    Log.v(tag != null ? tag : TAG, message != null ? message : "");
  }

  public static void logDebug(String tag, String message) {
    Log.d(tag != null ? tag : TAG, message != null ? message : "");
  }

  public static void logWarning(String tag, String message) {
    Log.w(tag != null ? tag : TAG, message != null ? message : "");
  }

}
