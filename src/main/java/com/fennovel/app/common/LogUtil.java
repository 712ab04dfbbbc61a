/*
 * Logs messages through android.util.Log under a fixed tag or a caller's tag.
 */
package com.fennovel.app.common;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtil {
    private static final String TAG = "CarMatrix";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
