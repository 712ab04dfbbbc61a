// Stand-in for the map SDK wrapper: Web-Mercator projection between points and the map view's pixels.
package com.fennovel.map;

import android.graphics.Point;
import android.view.View;

public class MyProjection {
    /** The view the projection maps onto; null until that view has been laid out. */
    public final View mProjection;
    private final double mCenterX;
    private final double mCenterY;
    private final double mWorld;
    private final int mWidth;
    private final int mHeight;

    MyProjection(View view, double lat, double lng, double world, int width, int height) {
        mProjection = view != null && width > 0 && height > 0 ? view : null;
        mWorld = world;
        mCenterX = worldX(lng, world);
        mCenterY = worldY(lat, world);
        mWidth = width;
        mHeight = height;
    }

    public Point toScreenLocation(MyLatLng p) {
        if (p == null) {
            return new Point();
        }
        return new Point((int) Math.round(worldX(p.longitude, mWorld) - mCenterX + mWidth / 2.0),
                (int) Math.round(worldY(p.latitude, mWorld) - mCenterY + mHeight / 2.0));
    }

    public MyLatLng fromScreenLocation(Point p) {
        double x = mCenterX + p.x - mWidth / 2.0;
        double y = mCenterY + p.y - mHeight / 2.0;
        return new MyLatLng(latOf(y, mWorld), lngOf(x, mWorld));
    }

    /** Pixels that the given length on the equator takes at this zoom. */
    public float metersToEquatorPixels(float meters) {
        return (float) (meters * mWorld / (2 * Math.PI * Map.EARTH_RADIUS));
    }

    static final double MAX_LAT = 85.05112878;

    static double worldX(double lng, double world) {
        return (lng + 180.0) / 360.0 * world;
    }

    static double worldY(double lat, double world) {
        double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    static double lngOf(double x, double world) {
        return x / world * 360.0 - 180.0;
    }

    static double latOf(double y, double world) {
        double n = Math.PI - 2 * Math.PI * y / world;
        return Math.toDegrees(Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));
    }
}
