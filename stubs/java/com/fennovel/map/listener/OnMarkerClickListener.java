// Stand-in for the map SDK wrapper: tap on a marker.
package com.fennovel.map.listener;

import com.fennovel.map.MyMarker;

public interface OnMarkerClickListener {
    boolean onMarkerClick(MyMarker marker);
}
