// Stand-in for ConnectionSuccessListener of the WifiUtils Wi-Fi connect library: the result of connectWith.
package com.thanosfisherman.wifiutils.wifiConnect;

public interface ConnectionSuccessListener {
    void isSuccessful(boolean isSuccess);
}
