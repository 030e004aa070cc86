/*
 * Stand-in for Google Maps' CameraUpdate: holds the target it was made for, a point with a zoom
 * or bounds with a padding.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The real class exposes no fields.
 */
public final class CameraUpdate {

    /** Set for a point update, else null. */
    public final LatLng latLng;
    public final float zoom;
    /** Set for a bounds update, else null. */
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLng latLng, float zoom, LatLngBounds bounds, int padding) {
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
