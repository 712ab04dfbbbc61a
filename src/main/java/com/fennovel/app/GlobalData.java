/*
 * Keeps process-wide session state in static fields: the token and its creation time, the
 * logged-in user, the device list, the selected car and a last known location. Selecting a car
 * through either setCar overload also saves its IMEI through SharedPre, so the choice survives a
 * restart, while setNUllCar clears only memory. Login status combines the user reference with a
 * one-hour token lifetime measured from setToken. The fields carry no synchronization, and every
 * caller reads and writes them directly.
 */
package com.fennovel.app;

import com.fennovel.app.common.SharedPre;
import com.fennovel.app.entitys.Car;
import com.fennovel.app.entitys.UserInfo;
import com.fennovel.map.MyLatLng;

import java.util.List;

/**
 * 自定义全局变量类
 */
public class GlobalData {
    public static int screenWidth = 0;
    public static MyLatLng mDefLatLng = new MyLatLng(0, 0);
    public static int googlekeylength = 0;

    public static final int REQUESTCODE_1 = 1;
    public static final int REQUESTCODE_2 = 2;
    public static final int REQUESTCODE_VIDEO = 12;
    public static final int REQUESTCODE_PHOTO = 11;
    public static final int REQUESTCODE_FENCE = 13;
    public static final int REQUESTCODE_REMOTE = 14;
    public static final int REQUESTCODE_ACCOUNT = 15;

    private static String mToken;
    private static UserInfo mUserInfo;
    private static Car mCar;
    private static MyLatLng mLatLng;
    private static List<Car> mAllList;
    private static String mDefIMEI = "";
    public static String mRespCode = "";
    private static long mCreateTokenTime;
    public static boolean has_support_rtsp_port = false;
    public static boolean has_support_fir_port = false;

    public static Car getCar() {
        return mCar;
    }

    /**
     * Linear search that returns the first car whose IMEI equals imei, or null. The device list
     * must have been set first, because mAllList is iterated without a null check.
     */
    public static Car getCarforIMEI(String imei) {
        for (int i = 0; i < mAllList.size(); i++) {
            if (mAllList.get(i).imei.equals(imei)) {
                return mAllList.get(i);
            }
        }

        return null;
    }

    public static void setCar(Car car) {
        mCar = car;
        // 缓存当前选择设备IMEI到本地
        SharedPre.getInstance(MainApplication.getInstance()).saveDefCarIMEI(mCar.imei);
    }

    public static void setNUllCar() {
        mCar = null;
    }

    /**
     * Falls back in order: the car matching imei, else the first car in the list, else null. For
     * example, with list [A, B] and an unknown imei, mCar becomes A and A's IMEI is saved. With an
     * empty or null list, mCar stays null and an empty IMEI is saved.
     */
    public static void setCar(String imei) {
        mCar = null;
        if (mAllList != null && mAllList.size() > 0) {
            for (Car car : mAllList) {
                if (car.imei.equals(imei)) {
                    mCar = car;
                    // 缓存当前选择设备IMEI到本地
                    SharedPre.getInstance(MainApplication.getInstance()).saveDefCarIMEI(mCar.imei);
                    break;
                }
            }
            if (mCar == null) {
                mCar = mAllList.get(0);
                // 缓存当前选择设备IMEI到本地
                SharedPre.getInstance(MainApplication.getInstance()).saveDefCarIMEI(mCar.imei);
            }
        }

        if (mCar == null) {
            // 缓存当前选择设备IMEI到本地
            SharedPre.getInstance(MainApplication.getInstance()).saveDefCarIMEI("");
        }
    }

    public static void setUser(UserInfo user) {
        mUserInfo = user;
    }


    /**
     * Clears only the user and leaves the token, car and list set. isLogin still turns false
     * because mUserInfo is null.
     */
    public static void logout() {
        mUserInfo = null;
    }

    /**
     * Falls back to mDefLatLng, which starts at (0, 0), until a location has been set.
     */
    public static MyLatLng getLatLng() {
        if (mLatLng == null) {
            return mDefLatLng;
        } else {
            return mLatLng;
        }
    }

    public static void setLatLng(MyLatLng latLng) {
        mLatLng = latLng;
    }

    public static List<Car> getAllList() {
        return mAllList;
    }

    public static void setAllList(List<Car> list) {
        mAllList = list;
    }

    public static UserInfo getUser() {
        return mUserInfo;
    }

    public static String getToken() {
        return mToken;
    }

    public static void setDefCar(String imei) {
        mDefIMEI =imei;
    }

    /**
     * Derived from the currently selected car, not from a stored field. Returns null when no car
     * is selected or its IMEI is null.
     */
    public static String getDefCarIMEI(){
        if (GlobalData.getCar() != null&&GlobalData.getCar().imei!=null) {
            return GlobalData.getCar().imei;
        }else {
            return null;
        }
    }

    public static void setToken(String token) {
        mToken = token;
        // Stamps the creation time that validateToken measures the token's age from.
        mCreateTokenTime = System.currentTimeMillis();
    }

    /**
     * @return true是已经登录，否则没有
     */
    public static boolean isLogin() {
        return (mUserInfo != null && validateToken());
    }

    /**
     * 每小时要重新获取一次token
     */
    public static boolean validateToken() {
        // If setToken was never called, mCreateTokenTime is 0, so the age equals the current epoch
        // millis and the check fails. Example: a token set at time t is still valid at t +
        // 3,600,000 ms because the test uses <=, and is invalid one millisecond later.
        long time = System.currentTimeMillis() - mCreateTokenTime;
        if (time <= 3600 * 1000) {
            return true;
        }
        return false;
    }
}
