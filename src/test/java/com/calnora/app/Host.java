/*
 * Helpers shared by the Robolectric tests: they reach the app's context and its SP_BIKE_SHIELD
 * preferences, drain the main looper, run the services and build the activities the app has
 * queued, and post JSON form data to the server at API. Tests usually call signIn first; it
 * registers a fresh user through newUser and post, then writes the preferences the app reads when
 * it starts, so it must come before any activity is built.
 */
package com.calnora.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Does the host's part under Robolectric (runs started services, follows started activities) and talks to the stand-in. */
final class Host {
    static final String API = "https://api.roadguard.example/api/RegistrationNew/";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
    }

    /**
     * Runs only the main-looper tasks already due and does not move the looper clock; delayed
     * tasks need idleFor, as MapTest uses.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the AsyncTasks' threads run until the condition holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and idles between checks so answers posted back from background
        // threads get handled; the final assert tests once more, so a miss fails with a message
        // naming what.
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Runs the services started so far; returns the activity the app started last, built and resumed, or null. */
    static Activity follow() throws Exception {
        // Services are drained first, since running one may start the next screen; each loop takes
        // intents until the queue returns null.
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent s = shadow.getNextStartedService(); s != null; s = shadow.getNextStartedService()) {
            run(s);
        }
        Activity last = null;
        for (Intent a = shadow.getNextStartedActivity(); a != null; a = shadow.getNextStartedActivity()) {
            // An intent with no explicit component has no class to build, so it is skipped.
            if (a.getComponent() == null) continue;
            // setup() runs create, start and resume, which may queue further starts; RunApp keeps
            // calling follow until it returns null.
            last = Robolectric.buildActivity(Class.forName(a.getComponent().getClassName()).asSubclass(Activity.class), a)
                    .setup().get();
        }
        return last;
    }

    static void run(Intent intent) throws Exception {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // An IntentService works in handleIntent; any other service gets one start command with
        // flags 0 and start id 1.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
        } else {
            Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
    }

    /** Posts {@code data} straight to the stand-in, as the app's form field "data". */
    static JSONObject post(String endpoint, JSONObject data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + endpoint).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The JSON is sent URL-encoded as the single form field data; setDoOutput turns the
            // request into a POST.
            out.write(("data=" + URLEncoder.encode(data.toString(), "UTF-8")).getBytes("UTF-8"));
        }
        // The \A delimiter makes next() return the whole body, which must be one JSON object.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Registers a new user at the stand-in and returns its USER object. */
    static JSONObject newUser(String password) throws Exception {
        // Eight characters of a random UUID keep the address unique across runs against the same
        // server.
        String email = "rider" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        return post("userRegistation", new JSONObject().put("email", email).put("password", password)
                .put("username", "Rider").put("auth_provider", "normal")).getJSONObject("data");
    }

    /** Stores a signed-in user the way the login screen does. */
    static JSONObject signIn(String deviceId) throws Exception {
        JSONObject user = newUser("secret");
        // commit writes synchronously, so the next activity sees a signed-in user;
        // is_license_shown true skips the licence dialog, and the server's speed becomes the
        // shield's minimum speed.
        prefs().edit().putString("user_id", user.getString("user_id")).putString("email", user.getString("email"))
                .putString("username", user.getString("username")).putString("device_id", deviceId)
                .putString("min_speed_to_activate_shield", user.getString("speed"))
                .putBoolean("user_loged_in", true).putBoolean("is_license_shown", true).commit();
        return user;
    }

    private Host() {
    }
}
