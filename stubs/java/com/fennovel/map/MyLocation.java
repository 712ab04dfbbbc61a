// Stand-in for the map SDK wrapper: the phone's own location, answered from the last position given to Map.location(), else null.
package com.fennovel.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fennovel.map.listener.OnLocationListener;

public class MyLocation {
    private static MyLatLng sLastPosition;
    private final OnLocationListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public MyLocation(Context context, OnLocationListener listener) {
        mListener = listener;
    }

    /** One fix with its address, answered on the main thread. */
    public void onLocation(String langFlag, int parseOption, String googleKey) {
        final MyLatLng last = sLastPosition;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (last == null) {
                    mListener.onLocationResult(null, "");
                    return;
                }
                MyLatLng p = new MyLatLng(last.latitude, last.longitude);
                p.address = Map.addressOf(p);
                mListener.onLocationResult(p, p.address);
            }
        });
    }

    static void setLastPosition(MyLatLng p) {
        sLastPosition = new MyLatLng(p.latitude, p.longitude);
    }

    static MyLatLng getLastPosition() {
        return sLastPosition;
    }
}
