// Stand-in for the map SDK wrapper: tap on the shown info window.
package com.fennovel.map.listener;

import com.fennovel.map.MyMarker;

public interface OnInfoWindowClickListener {
    void onInfoWindowClick(MyMarker marker);
}
