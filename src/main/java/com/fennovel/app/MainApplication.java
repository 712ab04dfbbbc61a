/*
 * Starts the application. It stores a static instance and the key bean, optionally redirects every
 * server URL in Constant to a host given as a system property, and then initializes, in order,
 * language strings, the image loader, push, the storage directories and the screen width. An
 * activity registry, fed through addActivity and removeActivity, lets exit finish them all and
 * resartApp relaunch from login.
 */
package com.fennovel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fennovel.app.common.C;
import com.fennovel.app.common.ImageHelper;
import com.fennovel.app.common.LanguageUtil;
import com.fennovel.app.entitys.KeyBean;
import com.fennovel.app.modules.user.LoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：按 Constant 的需要依次初始化
 */
public class MainApplication extends Application {
    private static MainApplication mInstance;
    private KeyBean mKeyBean;
    /**
     * Activities registered through addActivity and removeActivity; exit and resartApp rely on it
     * to reach every open screen.
     */
    private List<Activity> mActivityList = new ArrayList<Activity>();

    public static MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first: LanguageUtil.getInstance and the C.invariant paths (through
        // FileUtil.getExternalAppFilesPath) both call getInstance during the steps below.
        mInstance = this;
        mKeyBean = new KeyBean("fnv195dk", "fnv195tk");
        // 服务器地址由启动参数指定（本机的替代服务器）；未指定时保留代码自带的地址
        String host = System.getProperty("fennovel.api.host");
        if (host != null) {
            Constant.API_HOST = host;
            Constant.ICON_HOST = host + "/icons/";
            Constant.EMERGENCY_WEB_URL = host + "/emergencyRescue?data=";
            Constant.JIMI_MALL_URL = host + "/mall/";
            Constant.XCZS_MALL_H5_URL = host + "/xczsMall?data=";
        }
        // Builds the language singleton now; its constructor throws if the bundled default pack
        // cannot be read, which fails startup.
        LanguageUtil.getInstance();
        new ImageHelper(this).initImageLoader();
        JPushInterface.init(this);
        initDir();
        GlobalData.screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public KeyBean getKeyBean() {
        return mKeyBean;
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    /** 关闭所有界面 */
    public void exit() {
        // Iterating over a copy keeps the loop valid if removeActivity runs while activities are
        // being finished.
        for (Activity activity : new ArrayList<Activity>(mActivityList)) {
            activity.finish();
        }
        mActivityList.clear();
    }

    /** 创建应用目录 */
    public void initDir() {
        // mkdirs creates the missing parents, so the shared DOWNLOAD_DIR root is created even
        // though the later three directories lie inside it; the results are ignored.
        new File(C.invariant.DOWNLOAD_DIR).mkdirs();
        new File(C.invariant.PICTURE_DIR).mkdirs();
        new File(C.invariant.VIDEO_DIR).mkdirs();
        new File(C.invariant.FTP_DIR).mkdirs();
    }

    /** 重启界面，使所有页面按新设置重建 */
    public void resartApp() {
        exit();
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required to start from the application context, and CLEAR_TASK removes any
        // remaining activities so the login screen starts a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
