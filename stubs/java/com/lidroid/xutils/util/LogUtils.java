// Stand-in for the xUtils 2 library: LogUtils, error logging to android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "xUtils";

	public static void e(String content) {
		Log.e(TAG, String.valueOf(content));
	}

	public static void e(String content, Throwable tr) {
		Log.e(TAG, String.valueOf(content), tr);
	}
}
