// Stand-in for the map SDK wrapper: start, steps and end of a camera move.
package com.fennovel.map.listener;

import com.fennovel.map.MapChange;

public interface OnMapStatusChangeCallBack {
    void onMapStatusChangeStart(MapChange change);
    void onMapStatusChange(MapChange change);
    void onMapStatusChangeFinish(MapChange change);
}
