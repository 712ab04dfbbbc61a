/*
 * Map helpers over the com.fennovel.map wrapper: locate the phone and centre on it, toggle map
 * type 1 and 2, pan so an info window above a marker sits mid-screen, and convert meters to pixels
 * at a latitude.
 */
package com.fennovel.app.common;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.fennovel.map.Map;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.MyProjection;
import com.fennovel.map.listener.OnLocationListener;

/**
 * 地图工具：定位、切换地图类型、信息窗口居中、米转像素
 */
public class MapUtil {
    /** 定位手机，定位成功后地图移到手机位置 */
    public static void location(final Map map) {
        // Without a map or its view there is no context to start locating, so nothing happens.
        if (map == null || map.mMapView == null) {
            return;
        }
        Context context = map.mMapView.getContext();
        new MyLocation(context, new OnLocationListener() {
            @Override
            public void onLocationResult(MyLatLng location, String address) {
                // The result may arrive after the map has been released, hence the isNull check
                // before moving.
                if (location != null && !map.isNull()) {
                    map.location(location);
                }
            }
        }).onLocation(new SPUtil(context).getString("FLAG", ""), SharedPre.getInstance(context).getParseaddressoption(),
                SharedPre.getInstance(context).getGoogleKey());
    }

    /** 普通地图与卫星图互换，按钮选中表示卫星图 */
    public static void changeMapType(Map map, View button) {
        // Any type other than 2 becomes 2, so the toggle always ends on 1 or 2.
        map.setMapType(map.getMapType() == 2 ? 1 : 2);
        if (button != null) {
            button.setSelected(map.getMapType() == 2);
        }
    }

    /** 移动地图，使标注上方（标注高 markerHeight）的信息窗口居中 */
    public static void moveMapWindowCenter(Map map, MyLatLng latLng, View window, int markerHeight) {
        if (map == null || latLng == null) {
            return;
        }
        int windowHeight = window == null ? 0 : window.getHeight();
        // A window that has not been laid out reports height 0, so it is measured unconstrained to
        // get its natural height.
        if (window != null && windowHeight == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            window.measure(unspecified, unspecified);
            windowHeight = window.getMeasuredHeight();
        }
        MyProjection projection = map.getProjection();
        Point point = projection.toScreenLocation(latLng);
        // Example: the marker is at screen y 500, markerHeight is 40 and the window is 200 high,
        // so the target y is 500 − 40 − 100 = 360. Centring the camera there puts the window's
        // middle at the screen centre.
        point.y -= markerHeight + windowHeight / 2;
        map.animateCamera(new MyCameraUpdate().newLatLng(projection.fromScreenLocation(point)));
    }

    /** 该点纬度上 meters 米在当前缩放级别下的像素数（墨卡托投影按纬度放大），不足一像素按一像素 */
    public static int metersToEquatorPixels(Map map, MyLatLng latLng, int meters) {
        if (map == null) {
            return 0;
        }
        float pixels = map.getProjection().metersToEquatorPixels(meters);
        if (latLng != null) {
            // At latitude 60°, cos is 0.5, so the pixel count doubles; after ceil, 0.3 pixels
            // becomes 1.
            pixels /= Math.cos(Math.toRadians(latLng.latitude));
        }
        return (int) Math.ceil(pixels);
    }
}
