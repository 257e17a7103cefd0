/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): makes marker
 * icons from drawable resources.
 */
package com.google.android.gms.maps.model;

/**
 * Makes {@link BitmapDescriptor}s.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /** An icon showing the drawable resource {@code resourceId}. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
