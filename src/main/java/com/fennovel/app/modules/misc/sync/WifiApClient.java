/*
 * Joins a device's Wi-Fi access point and later restores the previous network. connectAp saves the
 * current network id, turns Wi-Fi on and starts a thread. Every two seconds that thread checks
 * whether the current SSID begins with AUTO_AP_HEAD, and once it does it posts message 107 to the
 * handler. The loop runs only while the static connect flag is true, so callers set the flag
 * before connectAp and clear it to stop polling. destroy then removes the saved AP entry and
 * re-enables the saved network.
 */
package com.fennovel.app.modules.misc.sync;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.fennovel.app.common.OperateLog;

public class WifiApClient {
    private static final int CONN_MAX = 3;
    /**
     * Shared by all instances. Once it is cleared, the polling thread exits at its next loop
     * check.
     */
    public static boolean connect;
    public static String sApName;
    public static String AUTO_AP_HEAD = "35";
    public static String AUTO_AP_PSWD = "55177033";

    private Handler mHandler;
    private WifiUtils mWifiUtils;
    private int nRetys = 0;
    private int netWorkID;

    private static final String TAG = "BLE";

    public WifiApClient(Context cxt, Handler handler) {
        mHandler = handler;
        mWifiUtils = WifiUtils.getInstance(cxt);
    }

    public void destroy() {
        disconnectAp();
    }

    public void connectAp(String service) {
        nRetys = 0;
        sApName = service;
        // Remembered so that disconnectAp can switch back to it; -1 skips that restore.
        netWorkID = mWifiUtils.getNetworkId();
        log(" connectAp netWorkID=" + netWorkID);
        OperateLog.i(String.valueOf(this.getClass()), " connectAp netWorkID=" + netWorkID);
        mWifiUtils.openWifi();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (connect) {
                    log("openAP runnable" + getSSID());
                    // Inside the Runnable, this is the anonymous class, so this log tag differs
                    // from the one used in connectAp.
                    OperateLog.i(String.valueOf(this.getClass()), "openAP runnable" + getSSID());
                    // wait for connection
                    if (getSSID() != null && getSSID().replace("\"", "").startsWith(AUTO_AP_HEAD)) {
                        log("ap connect ~~~");
                        OperateLog.i(String.valueOf(this.getClass()), "ap connect ~~~------------------");
                        mHandler.obtainMessage(107)
                                .sendToTarget();
                        break;
                    }

                    // Below API 29 the AP configuration is added again on every pass until the
                    // SSID matches. On newer versions the loop only polls.
                    if (Build.VERSION.SDK_INT < 29) {
                        WifiConfiguration wifiConfigure = mWifiUtils.configWifiInfo(sApName, AUTO_AP_PSWD,
                                2);
                        mWifiUtils.addNetwork(wifiConfigure);
                    }

                    log("createWifiInfo");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }
                OperateLog.i(String.valueOf(this.getClass()), "openAP runnable end");
                log("openAP runnable end");
            }
        }).start();
    }

    /**
     * Removes the saved AP entry if one exists, then re-enables the previous network with
     * disableOthers true so that it takes over, and saves the configuration.
     */
    private void disconnectAp() {
        WifiConfiguration tempConfig = mWifiUtils.findSavedNetwork(sApName);
        if (tempConfig != null) {
            mWifiUtils.mWifiManager.removeNetwork(tempConfig.networkId);
        }
        if (netWorkID != -1)
            mWifiUtils.mWifiManager.enableNetwork(netWorkID, true);
        mWifiUtils.mWifiManager.saveConfiguration();
    }

    public String getSSID() {
        return mWifiUtils.getSSID();
    }

    public boolean isSSidExist(String SSID) {
        return mWifiUtils.isSaved(SSID);
    }

    private void log(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }

    private void logE(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }

}
