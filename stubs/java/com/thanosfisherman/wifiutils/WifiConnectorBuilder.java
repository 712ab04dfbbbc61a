// Stand-in for WifiConnectorBuilder of the WifiUtils Wi-Fi connect library: the fluent steps of a connection request.
package com.thanosfisherman.wifiutils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

public interface WifiConnectorBuilder {

    WifiSuccessListener connectWith(String ssid, String password);

    interface WifiSuccessListener {
        WifiSuccessListener setTimeout(long timeOutMillis);

        WifiConnector onConnectionResult(ConnectionSuccessListener successListener);
    }

    interface WifiConnector {
        void start();
    }
}
