// Stand-in for the map SDK wrapper: a point (degrees) in the map's datum, with an optional address and track index.
package com.fennovel.map;

import java.io.Serializable;

public class MyLatLng implements Serializable {
    public double latitude;
    public double longitude;
    public String address;
    /** The same point as the SDK type. */
    public LatLng mLatLng;
    private int mTrackIndex;

    public MyLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        mLatLng = new LatLng(latitude, longitude);
    }

    /**
     * Converts a device fix (WGS-84) to the map's datum. This map draws in WGS-84 itself, so the
     * answer is a copy of the point.
     */
    public MyLatLng gpsConversion(MyLatLng gps) {
        MyLatLng p = new MyLatLng(gps.latitude, gps.longitude);
        p.address = gps.address;
        return p;
    }

    public MyLatLng setTrackIndex(int index) {
        mTrackIndex = index;
        return this;
    }

    public int getTrackIndex() {
        return mTrackIndex;
    }
}
