/*
 * Asks Functions.getNetworkState for the connection type and treats any result other than
 * Functions.NETWORN_NONE as a usable network.
 */
package com.fennovel.app.common;

import android.content.Context;

/**
 * 网络状态
 */
public class NetUtil {
    /** 0 无网络，1 WIFI，2 移动网络 */
    public static int getNetworkState(Context ctx) {
        return Functions.getNetworkState(ctx);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return getNetworkState(ctx) != Functions.NETWORN_NONE;
    }
}
