/*
 * Wraps the system WifiManager in a lazily created singleton built from the application context,
 * for switching Wi-Fi on, scanning, reading the current connection and adding or finding saved
 * networks. The manager is a public field, so callers such as AutoSyncFile read scan results from
 * it directly. Network names are written and compared in their double-quoted form.
 */
package com.fennovel.app.modules.misc.sync;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * 手机WiFi操作：开关、扫描、当前连接、已保存的网络
 */
public class WifiUtils {
    private static WifiUtils mInstance;
    public WifiManager mWifiManager;

    private WifiUtils(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiUtils(context);
        }
        return mInstance;
    }

    public boolean isOpenWifi() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /**
     * 当前连接的WiFi名称（带引号），未连接时为 null
     */
    public String getSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public int getNetworkId() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Returns -1 when no connection info is available.
        return info == null ? -1 : info.getNetworkId();
    }

    /**
     * @param type 1 无密码，2 WPA
     */
    public WifiConfiguration configWifiInfo(String ssid, String pwd, int type) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects an ASCII name wrapped in double quotes; the key below is
        // quoted the same way.
        config.SSID = "\"" + ssid + "\"";
        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        // The network is enabled only if adding it gave a valid id; passing true also disables the
        // other saved networks so the phone tries this one.
        return netId != -1 && mWifiManager.enableNetwork(netId, true);
    }

    /**
     * 已保存的同名网络，没有时为 null
     */
    public WifiConfiguration findSavedNetwork(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                // Saved entries store the quoted name, so ssid is quoted before comparing; an
                // unquoted comparison would never match.
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    public boolean isSaved(String ssid) {
        return findSavedNetwork(ssid) != null;
    }
}
