/*
 * Checks the vehicle map against the server: devices are posted around a random spot, the
 * signed-in user's stored position is set there, and the map opened from the home screen must pin
 * the bicycle and the motorcycle, centre on that position, drop a marker once a device turns
 * inactive, and close on back.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenlemex.app2.GoogleMapActivity;
import com.zenlemex.app2.NewHomeActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/** The map of nearby vehicles. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /** Puts a device of {@code category} at lat,lon in the stand-in; returns its id. */
    private static String device(String category, double lat, double lon, String type) throws Exception {
        // A random token makes a new device on every call; detectLocation records its category,
        // position and active or inactive type.
        String id = "dev-" + UUID.randomUUID();
        Host.post("detectLocation", new JSONObject().put("device_token", id).put("vehicle_category", category)
                .put("latitude", "" + lat).put("longitude", "" + lon).put("type", type));
        return id;
    }

    @Test
    public void mapShowsNearbyVehiclesByCategoryRefreshesAndBackCloses() throws Exception {
        Host.signIn("dev-" + UUID.randomUUID());
        // a spot of our own, away from other tests' devices
        Random r = new Random();
        // Latitude is one of 20.0 to 59.9 and longitude one of -100.0 to 99.9, both in steps of
        // 0.1.
        double lat = 20 + r.nextInt(400) / 10.0, lon = -100 + r.nextInt(2000) / 10.0;
        Host.prefs().edit().putString("current_latitude", "" + lat).putString("current_longitude", "" + lon).commit();
        // Three devices within 0.002 degrees; the test expects only the bicycle and the motorcycle
        // to get markers, so the skateboard stays off the map.
        device("Bicycle", lat + 0.001, lon, "active");
        String bike = device("Motorcycle", lat, lon + 0.002, "active");
        device("Skateboard", lat - 0.001, lon, "active");

        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NewHomeActivity home = Host.start(NewHomeActivity.class);
        home.findViewById(R.id.ivMap).performClick();
        // The click only queues the intent; the map activity is built from it below so it gets the
        // same extras.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(GoogleMapActivity.class.getName(), started.getComponent().getClassName());

        GoogleMapActivity map = Robolectric.buildActivity(GoogleMapActivity.class, started).setup().get();
        GoogleMap gm = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        // Markers appear only after the server answers on another thread, hence the wait.
        Host.waitFor("markers", () -> gm.getMarkers().size() == 2);
        Map<LatLng, Integer> pins = new HashMap<>();
        // Keyed by position so each pin's icon can be checked against the device placed there.
        for (Marker m : gm.getMarkers()) pins.put(m.getPosition(), m.getIcon().getResourceId());
        assertEquals(R.drawable.bicycle_map_pin, (int) pins.get(new LatLng(lat + 0.001, lon)));
        assertEquals(R.drawable.bike_map_pin, (int) pins.get(new LatLng(lat, lon + 0.002)));
        // The camera centres on the stored current position, not on any device.
        assertEquals(new LatLng(lat, lon), gm.getCameraPosition().target);

        // ten seconds later the map asks again: the motorcycle's shield is off, so its marker goes
        Host.post("detectLocation", new JSONObject().put("device_token", bike).put("type", "inactive"));
        // idleFor advances the looper clock ten seconds so the delayed refresh runs; waitFor then
        // lets its answer arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.waitFor("refresh", () -> gm.getMarkers().size() == 1);
        assertEquals(R.drawable.bicycle_map_pin, gm.getMarkers().get(0).getIcon().getResourceId());

        map.getSupportActionBar().getCustomView().findViewById(R.id.txtBack).performClick();
        assertTrue(map.isFinishing());
    }
}
