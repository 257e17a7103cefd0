/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): makes the
 * camera moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Makes {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Changes the zoom and keeps the target. */
    public static CameraUpdate zoomTo(float zoom) {
        // Needs no ready map first, unlike the real factory, which must be initialized by Maps or
        // a ready map before use.
        return new CameraUpdate(null, zoom);
    }

    /** Moves the target to {@code latLng} and changes the zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng");
        }
        return new CameraUpdate(latLng, zoom);
    }
}
