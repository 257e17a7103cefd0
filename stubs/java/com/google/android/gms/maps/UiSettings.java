/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): the map's
 * UI settings; nothing is drawn, so they change nothing.
 */
package com.google.android.gms.maps;

/**
 * Settings of a map's on-screen controls. Obtained from {@link GoogleMap#getUiSettings()}.
 */
public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
