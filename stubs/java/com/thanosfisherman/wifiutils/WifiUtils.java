// Stand-in for WifiUtils of the WifiUtils Wi-Fi connect library: a small working replacement over WifiManager (below API 29) and network requests (29+).
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

import java.util.List;

/**
 * Connects to one Wi-Fi network through a fluent chain ending in start(), polls on the main thread
 * and reports a single result to the listener. Below API 29 it scans, adds an open or WPA-PSK
 * configuration and waits for the association; from API 29 it requests a network with a WPA2
 * passphrase. Unlike WifiUtils, this stub offers only this connect chain, with no scanning,
 * enabling, WPS or disconnect calls of its own, and does not build WEP or other security
 * configurations.
 */
public final class WifiUtils implements WifiConnectorBuilder, WifiConnectorBuilder.WifiSuccessListener,
        WifiConnectorBuilder.WifiConnector {

    private static final String TAG = "WifiUtils";
    private static final long POLL_MS = 500;
    private static boolean logEnabled;

    private final Context context;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private long timeoutMillis = 30000;
    private ConnectionSuccessListener successListener;
    private boolean finished;
    private long deadline;
    private int netId = -1;
    private ConnectivityManager.NetworkCallback networkCallback;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiConnectorBuilder withContext(Context context) {
        return new WifiUtils(context);
    }

    public static void enableLog(boolean enabled) {
        logEnabled = enabled;
    }

    @Override
    public WifiSuccessListener connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    @Override
    public WifiSuccessListener setTimeout(long timeOutMillis) {
        this.timeoutMillis = timeOutMillis;
        return this;
    }

    @Override
    public WifiConnector onConnectionResult(ConnectionSuccessListener successListener) {
        this.successListener = successListener;
        return this;
    }

    @Override
    public void start() {
        deadline = System.currentTimeMillis() + timeoutMillis;
        if (wifiManager == null || ssid == null || ssid.isEmpty()) {
            finish(false);
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            requestNetwork();
        } else {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            wifiManager.startScan();
            handler.post(waitForScan);
        }
    }

    // ---- API 29 and up: the system joins the network for this app ----

    private void requestNetwork() {
        if (connectivityManager == null) {
            finish(false);
            return;
        }
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (password != null && !password.isEmpty()) {
            spec.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(spec.build())
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                connectivityManager.bindProcessToNetwork(network);
                finishOnMain(true);
            }

            @Override
            public void onUnavailable() {
                finishOnMain(false);
            }
        };
        connectivityManager.requestNetwork(request, networkCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(false);
            }
        }, timeoutMillis);
    }

    // ---- below API 29: scan, add the network, wait for the association ----

    private final Runnable waitForScan = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            if (isInScanResults()) {
                connectConfigured();
            } else if (System.currentTimeMillis() >= deadline) {
                log("network not found by scanning: " + ssid);
                finish(false);
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private final Runnable waitForConnection = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            if (isConnectedTo()) {
                finish(true);
            } else if (System.currentTimeMillis() >= deadline) {
                log("timed out connecting to " + ssid);
                finish(false);
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private boolean isInScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (ssid.equals(r.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void connectConfigured() {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
        if (password == null || password.isEmpty()) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        netId = wifiManager.addNetwork(conf);
        if (netId == -1 || !wifiManager.enableNetwork(netId, true)) {
            log("could not add or enable " + ssid);
            finish(false);
            return;
        }
        wifiManager.reconnect();
        handler.post(waitForConnection);
    }

    private boolean isConnectedTo() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return false;
        }
        String current = info.getSSID().replace("\"", "");
        return current.equals(ssid) && info.getSupplicantState() == SupplicantState.COMPLETED;
    }

    // ---- result ----

    private void finishOnMain(final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish(success);
            }
        });
    }

    private void finish(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        handler.removeCallbacksAndMessages(null);
        if (!success) {
            if (networkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (netId != -1) {
                wifiManager.removeNetwork(netId);
            }
        }
        log("connection to " + ssid + (success ? " succeeded" : " failed"));
        if (successListener != null) {
            successListener.isSuccessful(success);
        }
    }

    private static void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }
}
