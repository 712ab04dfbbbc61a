// Stand-in for ScreenUtils of the dashcam's P2P video SDK: screen size from the display metrics.
package com.tutk.IOTC;

import android.content.Context;

public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
