// Stand-in for the map SDK wrapper: result of a route planning.
package com.fennovel.map.listener;

public interface OnMyRoutePlanCallback {
    void onSuccess();
    void onFailure();
}
