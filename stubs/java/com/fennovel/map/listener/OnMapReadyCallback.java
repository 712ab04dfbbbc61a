// Stand-in for the map SDK wrapper: called once the map can be used.
package com.fennovel.map.listener;

public interface OnMapReadyCallback {
    void onMapReady();
}
