/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): a marker that a
 * map keeps, so its position and icon can be read back.
 */
package com.google.android.gms.maps.model;

/**
 * A marker on a map. Made by {@code GoogleMap.addMarker}.
 */
public final class Marker {

    /**
     * Fixed once made; the real Marker can be moved or given a new icon after it is added.
     */
    private final LatLng position;
    private final BitmapDescriptor icon;

    /** Called by {@code GoogleMap.addMarker}; the app doesn't make markers itself. */
    public Marker(LatLng position, BitmapDescriptor icon) {
        this.position = position;
        this.icon = icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The marker's icon, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + icon + "}";
    }
}
