// Stand-in for the map SDK wrapper: called on every camera move.
package com.fennovel.map.listener;

import com.fennovel.map.MyCameraPosition;

public interface OnCameraChangeListener {
    void onCameraChange(MyCameraPosition position);
}
