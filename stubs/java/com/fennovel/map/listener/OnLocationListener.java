// Stand-in for the map SDK wrapper: answer of a phone location request (null location = failed).
package com.fennovel.map.listener;

import com.fennovel.map.MyLatLng;

public interface OnLocationListener {
    void onLocationResult(MyLatLng location, String address);
}
