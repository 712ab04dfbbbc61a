/*
 * Runs hotspot sync in two stages on a main-thread handler. connectAp hands the handler to a
 * WifiApClient. When MSG_AP_CONNECTED arrives, startUdp starts a UDPClient on the same handler and
 * arms a timeout. Whichever of success, error or timeout comes first stops the UDP client and
 * forwards one message to the registered callback; a timeout is reported as MSG_UDP_ERROR with a
 * localized text. cancel clears the static connect flag and every pending message, so a late
 * timeout cannot fire after cancelling.
 */
package com.fennovel.app.modules.misc.sync;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennovel.app.common.LanguageUtil;

import java.util.List;

/**
 * 记录仪热点同步：连上记录仪热点（WifiApClient，消息107）后用UDP查找记录仪（UDPClient，消息108/101），结果交给回调
 */
public class AutoSyncFile {
    /** UDP查找记录仪的等待时间，超时按101通知 */
    public static long UDP_TIMEOUT = 10000;
    private static final int MSG_AP_CONNECTED = 107;
    private static final int MSG_UDP_ERROR = 101;
    private static final int MSG_UDP_SUCCESS = 108;
    private static final int MSG_UDP_TIMEOUT = 109;
    private static AutoSyncFile mInstance;

    private Context mContext;
    private IAutoSyncFileCallback mCallback;
    private WifiApClient mWifiApClient;
    private UDPClient mUDPClient;

    public interface IAutoSyncFileCallback {
        void notify(Message msg);
    }

    /**
     * Bound to the main looper, so these state changes and the callback run on the UI thread
     * whichever thread the clients post from.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AP_CONNECTED:// 已连上热点，查找记录仪
                    startUdp();
                    break;
                case MSG_UDP_TIMEOUT:
                    stopUdp();
                    callback(obtainMessage(MSG_UDP_ERROR, LanguageUtil.getInstance().getString("remote_sync_ftp_conn_timeout_tips")));
                    break;
                case MSG_UDP_SUCCESS:
                case MSG_UDP_ERROR:
                    removeMessages(MSG_UDP_TIMEOUT);
                    stopUdp();
                    // The message is copied because the looper recycles the original once
                    // handleMessage returns, which would clear the fields of a message the
                    // callback kept.
                    callback(Message.obtain(msg));
                    break;
            }
        }
    };

    private AutoSyncFile(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold an
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized AutoSyncFile getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AutoSyncFile(context);
        }
        return mInstance;
    }

    public void setCallback(IAutoSyncFileCallback callback) {
        mCallback = callback;
    }

    /**
     * 扫描结果里有该设备的热点时返回 true
     */
    public boolean startSyncForAp(String imei) {
        List<ScanResult> results = WifiUtils.getInstance(mContext).mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (r.SSID != null && (r.SSID.startsWith(imei) || r.SSID.startsWith(WifiApClient.AUTO_AP_HEAD))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 等待连上记录仪热点，然后查找记录仪
     */
    public void connectAp(String imei) {
        if (mWifiApClient == null) {
            mWifiApClient = new WifiApClient(mContext, mHandler);
        }
        // Set before connecting so checkWifiApEnable reports the sync as running from this point
        // on.
        WifiApClient.connect = true;
        mWifiApClient.connectAp(imei);
    }

    /**
     * 热点同步进行中
     */
    public boolean checkWifiApEnable() {
        return WifiApClient.connect || mUDPClient != null;
    }

    public void cancel() {
        WifiApClient.connect = false;
        mHandler.removeCallbacksAndMessages(null);
        stopUdp();
    }

    private void startUdp() {
        // Guards against a repeated MSG_AP_CONNECTED, which would otherwise start a second client
        // and a second timeout while the first is still listening.
        if (mUDPClient != null) {
            return;
        }
        mUDPClient = new UDPClient(mHandler);
        mUDPClient.start();
        mHandler.sendEmptyMessageDelayed(MSG_UDP_TIMEOUT, UDP_TIMEOUT);
    }

    private void stopUdp() {
        if (mUDPClient != null) {
            mUDPClient.stopListen();
            mUDPClient = null;
        }
    }

    private void callback(Message msg) {
        if (mCallback != null) {
            mCallback.notify(msg);
        }
    }
}
