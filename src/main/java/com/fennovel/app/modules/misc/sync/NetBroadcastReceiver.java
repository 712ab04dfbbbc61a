/*
 * Reacts to connectivity-change broadcasts. It pauses all downloads whenever the network is not
 * Wi-Fi, then tells each registered netEventHandler whether any network is present. Handlers live
 * in a static list shared by every receiver instance and stay there until
 * unregisterStateChangeListener removes them.
 */
package com.fennovel.app.modules.misc.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennovel.app.common.Functions;
import com.fennovel.app.common.NetUtil;
import com.fennovel.app.modules.misc.download.DownloadManager;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;

public class NetBroadcastReceiver extends BroadcastReceiver {

    private static String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Duplicates are allowed, and each copy gets called.
     */
    private static ArrayList<netEventHandler> mListeners = new ArrayList<netEventHandler>();

    public interface netEventHandler {
        void onNetChange(boolean isNetConnected);
    }

    public NetBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(NET_CHANGE_ACTION)) {
            int netMode = NetUtil.getNetworkState(context);
            // downloads are paused whenever the network is not Wi-Fi
            if (netMode != Functions.NETWORN_WIFI) {
                // DbException is caught here so that a failed pause does not stop listeners from
                // being notified.
                try {
                    DownloadManager.getIntance().pauseAll();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            if (mListeners.size() > 0) {
                // Handlers must not register or unregister from inside onNetChange, because
                // changing the list during this loop throws ConcurrentModificationException.
                for (netEventHandler handler : mListeners) {
                    // Only NETWORN_NONE passes false, so mobile data counts as connected even
                    // though downloads were just paused.
                    handler.onNetChange(netMode != Functions.NETWORN_NONE);
                }
            }
        }
    }

    public static void registerStateChangeListener(netEventHandler listener) {
        mListeners.add(listener);
    }

    public static void unregisterStateChangeListener(netEventHandler listener) {
        mListeners.remove(listener);
    }
}
