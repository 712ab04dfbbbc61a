// Stand-in for the map SDK wrapper: a marker drawn on the map.
package com.fennovel.map;

import android.os.Bundle;

public class MyMarker {
    private final Map mMap;
    public MyLatLng mMyLatLng;
    MyBitmapDescriptor mIcon;
    /** Compass degrees, clockwise from north. */
    int mRotation;
    private Bundle mExtraInfo;

    MyMarker(Map map, MyMarkerOptions options) {
        mMap = map;
        mMyLatLng = options.mPosition;
        mIcon = options.mIcon;
    }

    public void setIcon(MyBitmapDescriptor icon) {
        mIcon = icon;
        mMap.refresh();
    }

    public void setPosition(MyLatLng position) {
        mMyLatLng = position;
        mMap.refresh();
    }

    public void setRotation(int angle) {
        mRotation = angle;
        mMap.refresh();
    }

    public void setExtraInfo(Bundle extraInfo) {
        mExtraInfo = extraInfo;
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }

    /** Ties the info window given to Map.showWindowInfo to this marker, so it follows the marker. */
    public void showInfoWindow() {
        mMap.anchorInfoWindow(this);
    }
}
