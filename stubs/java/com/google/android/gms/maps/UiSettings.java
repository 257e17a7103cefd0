/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): the map's
 * UI settings, kept so they can be read back.
 */
package com.google.android.gms.maps;

/**
 * Settings of a map's on-screen controls. Obtained from {@link GoogleMap#getUiSettings()}.
 */
public final class UiSettings {

    private boolean compassEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
