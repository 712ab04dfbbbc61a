// Stand-in for the decoder logger of the dashcam's P2P video SDK (com.tutk.Logger.DecodeSDKLog): writes to android.util.Log.
package com.tutk.Logger;

import android.util.Log;

public class DecodeSDKLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
