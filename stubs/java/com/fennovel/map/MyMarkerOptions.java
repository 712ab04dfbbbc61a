// Stand-in for the map SDK wrapper: what a new marker looks like.
package com.fennovel.map;

public class MyMarkerOptions {
    MyLatLng mPosition;
    MyBitmapDescriptor mIcon;

    public MyMarkerOptions() {
    }

    public MyMarkerOptions position(MyLatLng position) {
        mPosition = position;
        return this;
    }

    public MyMarkerOptions icon(MyBitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
