// Stand-in for the map SDK wrapper: what a new polyline looks like.
package com.fennovel.map;

import java.util.ArrayList;
import java.util.List;

public class MyPolylineOptions {
    int mWidth = 10;
    int mColor = 0xff000000;
    final List<MyLatLng> mPoints = new ArrayList<MyLatLng>();

    public MyPolylineOptions() {
    }

    public MyPolylineOptions width(int width) {
        mWidth = width;
        return this;
    }

    public MyPolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public MyPolylineOptions addAll(List<MyLatLng> points) {
        mPoints.addAll(points);
        return this;
    }
}
