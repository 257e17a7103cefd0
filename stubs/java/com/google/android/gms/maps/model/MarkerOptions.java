/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): the description
 * of a marker to add to a map.
 */
package com.google.android.gms.maps.model;

/**
 * A marker's position and icon, set in builder style and passed to
 * {@code GoogleMap.addMarker}. A null icon means the default marker.
 */
public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
