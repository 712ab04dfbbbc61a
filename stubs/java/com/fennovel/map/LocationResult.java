// Stand-in for the map SDK wrapper: one place found by a search or a location request.
package com.fennovel.map;

public class LocationResult {
    public String keywords;
    public String address;
    public MyLatLng latLng;
    /** Distance from the search centre, as shown text. */
    public String distance;

    public LocationResult() {
    }
}
