// Stand-in for the map SDK wrapper: a polyline drawn on the map.
package com.fennovel.map;

import java.util.ArrayList;
import java.util.List;

public class MyPolyline {
    private final Map mMap;
    final int mWidth;
    final int mColor;
    List<MyLatLng> mPoints;

    MyPolyline(Map map, MyPolylineOptions options) {
        mMap = map;
        mWidth = options.mWidth;
        mColor = options.mColor;
        mPoints = new ArrayList<MyLatLng>(options.mPoints);
    }

    public void remove() {
        mMap.removePolyline(this);
    }

    public void setPoints(List<MyLatLng> points) {
        mPoints = new ArrayList<MyLatLng>(points);
        mMap.refresh();
    }
}
