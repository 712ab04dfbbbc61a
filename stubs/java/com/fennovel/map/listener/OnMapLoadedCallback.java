// Stand-in for the map SDK wrapper: called once the map view has been laid out.
package com.fennovel.map.listener;

public interface OnMapLoadedCallback {
    void onMapLoaded();
}
