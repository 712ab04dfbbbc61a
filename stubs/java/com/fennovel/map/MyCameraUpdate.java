// Stand-in for the map SDK wrapper: a camera change; each call makes this that kind of update (last call wins) and returns this.
package com.fennovel.map;

public class MyCameraUpdate {
    MyLatLng mTarget;
    float mZoom = Float.NaN;
    float mZoomBy;

    public MyCameraUpdate() {
    }

    public MyCameraUpdate newLatLng(MyLatLng target) {
        set(target, Float.NaN, 0);
        return this;
    }

    public MyCameraUpdate newLatLngZoom(MyLatLng target, float zoom) {
        set(target, zoom, 0);
        return this;
    }

    public MyCameraUpdate zoomTo(float zoom) {
        set(null, zoom, 0);
        return this;
    }

    public MyCameraUpdate zoomIn() {
        set(null, Float.NaN, 1);
        return this;
    }

    public MyCameraUpdate zoomOut() {
        set(null, Float.NaN, -1);
        return this;
    }

    private void set(MyLatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }
}
