// Stand-in for the map SDK wrapper: the SDK's own coordinate, held in MyLatLng.mLatLng.
package com.fennovel.map;

import java.io.Serializable;

public class LatLng implements Serializable {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
