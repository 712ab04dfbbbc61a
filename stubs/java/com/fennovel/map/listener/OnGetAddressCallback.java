// Stand-in for the map SDK wrapper: answer of a reverse geocode.
package com.fennovel.map.listener;

public interface OnGetAddressCallback {
    void onGetAddress(String address);
}
