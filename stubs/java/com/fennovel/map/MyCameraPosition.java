// Stand-in for the map SDK wrapper: where the camera is after a move.
package com.fennovel.map;

public class MyCameraPosition {
    public final MyLatLng target;
    public final float zoom;

    public MyCameraPosition(MyLatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
