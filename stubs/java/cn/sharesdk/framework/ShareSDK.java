// Stand-in for the ShareSDK share service (plain stand-in: hands out platforms that cannot share).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static boolean sInited;

    public static synchronized void initSDK(Context context) {
        sInited = true;
    }

    public static synchronized void stopSDK(Context context) {
        sInited = false;
    }

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
