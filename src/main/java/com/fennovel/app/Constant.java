/*
 * Holds app-wide constants and mutable static settings: request parameters, service hosts, and the
 * icon and label arrays for menus. Every static field is set when the class is first loaded. The
 * key fields and the localized label arrays read MainApplication and LanguageUtil at that moment,
 * so both must already be ready. A language change after loading does not reach these arrays.
 * Non-final fields such as API_HOST and the empty URL strings can be reassigned at runtime.
 */
package com.fennovel.app;

import com.fennovel.app.common.LanguageUtil;

/**
 * 网络连接自定义常量
 */
public class Constant {
    public static final String DEFAUL_LANGUAGE = "cmts_en_ALL";


    public static final String EDITION_TYPE = "76";
    public static final String APP_TYPE = "1";

    /**
     * Unlike TEST_HOST this is not final, so the active API host can be switched while the app
     * runs.
     */
    public static String API_HOST = "http://api.vendor.example/api";

    public static final String TEST_HOST = "http://test.vendor.example/api";



    /**
     * Both keys are read once, during class initialization, from the application's key bean, so
     * MainApplication.getInstance() must return an instance holding that bean before any Constant
     * field is first touched.
     */
    public static String DES_TRACE_KEY = MainApplication.getInstance().getKeyBean().getDestracekey();
    public static String DES_KEY = MainApplication.getInstance().getKeyBean().getDeskey();
    public static final String APP_ID = "";

    public static final String LANGUAGE_PATH = "http://down.vendor.example/";
    public static final String LANGUAGE_PATH_TEST = "http://download.vendor.example/";
    public static final String UPDATE_PATH = "http://update.vendor.example/";

    public static String ICON_HOST = "http://icons.vendor.example/";

    public static String share_url_track = "";
    public static String share_url_remote = "";
    public static String EMERGENCY_WEB_URL = "";            /*紧急事故的上传网址*/
    /**
     * Map provider selector; it defaults to google and stays reassignable.
     */
    public static String MAP_TYPE = "google";
    public static String JIMI_MALL_URL = "";         /*  商城的网址   */
    public static String XCZS_MALL_H5_URL = "";          /*商城的H5网址*/

    /**
     * Icons in menu order; menuNames holds as many entries.
     */
    public static int[] images = new int[]{
            R.drawable.menu_home_map,
            R.drawable.menu_device_list,
            R.drawable.menu_setting,
            R.drawable.menu_realtime_video,
            R.drawable.menu_photo,
            R.drawable.menu_video,
            R.drawable.menu_mideo,
            R.drawable.menu_message,
            R.drawable.menu_about,
            R.drawable.menu_rescue,
            R.drawable.menu_flow,
            R.drawable.menu_recharge,
            R.drawable.menu_mall,
            R.drawable.menu_home
    }; // menu菜单栏上面栏目的先后顺序
    //menu菜单栏上面栏目的先后顺序
    public static String[] menuNames = new String[]{
            LanguageUtil.getInstance().getString("left_device_location"),
            LanguageUtil.getInstance().getString("device_car_list"),
            LanguageUtil.getInstance().getString("left_fence_center"),
            LanguageUtil.getInstance().getString("remote_video_realtime"),
            LanguageUtil.getInstance().getString("remote_photograph"),
            LanguageUtil.getInstance().getString("remote_video"),

            LanguageUtil.getInstance().getString("left_media_center"),
            LanguageUtil.getInstance().getString("msg_center"),
            LanguageUtil.getInstance().getString("setting"),
            MainApplication.getInstance().getString(R.string.emergency_rescue),
            MainApplication.getInstance().getString(R.string.flow_ctrl),
            MainApplication.getInstance().getString(R.string.recharge),
            MainApplication.getInstance().getString(R.string.xczs_mall),
            MainApplication.getInstance().getString(R.string.home),
    };
    /**
     * Labels for the device-list operation menu, resolved from Android string resources once at
     * class load, so they keep the locale active at that time.
     */
    public static String[] carListOperationItem = new String[]{
            MainApplication.getInstance().getString(R.string.device_change),
            MainApplication.getInstance().getString(R.string.device_edit),
            MainApplication.getInstance().getString(R.string.device_unbind)
    };
    /**
     * Two fence-item action labels, resolved once from string resources when the class loads.
     */
    public static String[] fecneItem = new String[]{
            MainApplication.getInstance().getString(R.string.fence_revision),
            MainApplication.getInstance().getString(R.string.fence_delete)
    };
}
