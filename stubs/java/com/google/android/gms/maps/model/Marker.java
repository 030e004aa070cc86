/*
 * Stand-in for Google Maps' Marker: a marker added to a GoogleMap, with its position and title.
 * Compared by identity, as the callers key maps by marker.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
