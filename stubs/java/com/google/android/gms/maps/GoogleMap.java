/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): keeps the camera
 * and the markers so they can be read back; nothing is drawn.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state of one map. Obtained from {@link SupportMapFragment#getMap()}.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Camera of a new map: looking at 0,0 from the whole-world zoom level. */
    private static final CameraPosition START_CAMERA = new CameraPosition(new LatLng(0, 0), 2f);

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = START_CAMERA;

    GoogleMap() {
    }

    /** Nothing is drawn, so the type changes nothing. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so the my-location layer changes nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** Moves the camera as the update says; the move completes at once. */
    public void animateCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("update");
        }
        // The real animateCamera moves the camera over time, so reading getCameraPosition right
        // after it gives an in-between camera; here it is already the end camera.
        cameraPosition = update.applyTo(cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    /** Adds a marker made from the options as they are now (later changes to them don't count). */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }
}
