/*
 * Stand-in for the Google Maps Android API (a renderer that can't be had here): a support
 * Fragment that holds one GoogleMap, which keeps markers and camera so they can be read back.
 * Nothing is drawn; the fragment's view is a plain, empty View.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment showing one map. It can be inflated from a layout's {@code <fragment>} tag.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /** Returns this fragment's map; always the same instance. */
    public GoogleMap getMap() {
        // Never null here, even before the view exists, unlike the real getMap, which can return
        // null until the map is ready.
        return map;
    }
}
