// Stand-in for the map SDK wrapper: the map status handed to OnMapStatusChangeCallBack.
package com.fennovel.map;

public class MapChange {
    public final MyLatLng target;
    public final float zoom;

    public MapChange(MyLatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
