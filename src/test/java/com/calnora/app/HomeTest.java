/*
 * Signs a fresh user in, opens NewHomeActivity and checks the drawer, the action-bar picture, the
 * back key and sign-out, using the test server both to prepare state and to verify its effects.
 * GPS is reported enabled before each test. Sign-out is driven through askToSignOut, which opens
 * the profile screen first because the sign-out icon must be visible there before it is clicked.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlemex.app2.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;

/** The home screen's drawer, picture and back key; signing out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void gpsOn() {
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * A new random name per call, so tests do not share the signed-in account.
     */
    private static NewHomeActivity home() throws Exception {
        Host.signIn("dev-" + UUID.randomUUID());
        return Host.start(NewHomeActivity.class);
    }

    private static AlertDialog askToSignOut(NewHomeActivity home) {
        home.findViewById(R.id.ll_slide_menu_profile).performClick();
        Host.idle();
        // Fails early if the profile screen did not show the sign-out icon.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivSignOut).getVisibility());
        home.findViewById(R.id.ivSignOut).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void drawerItemsShowTheirScreenTitleAndIndicator() throws Exception {
        NewHomeActivity home = home();
        assertEquals("Rider", ((TextView) home.findViewById(R.id.txtName)).getText().toString());
        int[] items = {R.id.ll_slide_menu_profile, R.id.ll_slide_menu_settings, R.id.ll_slide_menu_share,
                R.id.ll_slide_menu_about, R.id.ll_slide_menu_promos, R.id.ll_slide_menu_home};
        Class<?>[] screens = {ProfileFragment.class, SettingsFragment.class, ShareFragment.class,
                AboutUsFragment.class, PromosFragment.class, HomeFragment.class};
        int[] titles = {R.string.profile, R.string.settings, R.string.share, R.string.about, R.string.promos,
                R.string.dahsboard};
        int[] marks = {R.id.viewProfile, R.id.viewSettings, R.id.viewShare, R.id.viewAboutUs, R.id.viewPromos,
                R.id.viewDashBoard};
        // For each drawer item the frame must hold its fragment and the title its string; among
        // all six indicators only the current one is VISIBLE while the rest are INVISIBLE rather
        // than GONE, and only the current item is selected.
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            Host.idle();
            assertEquals(screens[i], home.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
            assertEquals(home.getString(titles[i]), ((TextView) home.findViewById(R.id.title)).getText().toString());
            for (int j = 0; j < items.length; j++) {
                assertEquals(i == j ? View.VISIBLE : View.INVISIBLE, home.findViewById(marks[j]).getVisibility());
                assertEquals(i == j, home.findViewById(items[j]).isSelected());
            }
        }
    }

    @Test
    public void profilePictureComesFromTheStoredUrl() throws Exception {
        String name = "pic-" + UUID.randomUUID() + ".png";
        // Uploads a file straight to the server with a hand-built multipart body whose boundary B
        // matches the --B and --B-- delimiters written below.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/upload/upload.php").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--B\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name
                    + "\"\r\n\r\n").getBytes());
            // The decoded bytes are the file part's content; the random name keeps it apart from
            // other runs.
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
            out.write("\r\n--B--\r\n".getBytes());
        }
        assertEquals(200, c.getResponseCode());
        // The address is stored before the dashboard starts, and the test passes once the
        // action-bar image holds a decoded bitmap.
        Host.prefs().edit().putString("profile_image", "https://api.example/upload/image/" + name).commit();

        ImageView picture = (ImageView) home().findViewById(R.id.ivProfilePicAb);
        Host.waitFor("the picture", () -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void backIsRefusedWhileAShieldIsActive() throws Exception {
        NewHomeActivity home = home();
        // Back reads is_shield_activate at the moment it is pressed, so changing the preference
        // alone switches between refusing with a toast and finishing.
        Host.prefs().edit().putBoolean("is_shield_activate", true).commit();
        home.onBackPressed();
        assertEquals(home.getString(R.string.please_deactivate_shield), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        Host.prefs().edit().putBoolean("is_shield_activate", false).commit();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Counts the entries the server lists near the given latitude at longitude 2, asking as
     * another device.
     */
    private static int nearby(String lat) throws Exception {
        return Host.post("GetUserRadiousInfo", new JSONObject().put("lattitude", lat).put("longitude", "2")
                .put("device_token", "other")).getJSONArray("data").length();
    }

    @Test
    public void signOutOnlyWhenConfirmedAndAcceptedByTheServerThenOpensLogin() throws Exception {
        NewHomeActivity home = home();
        // A random latitude from 0 to 80 keeps other tests' entries out of the count.
        String lat = "" + Math.random() * 80, userId = Host.prefs().getString("user_id", "");
        // Registers an active Bicycle entry for this device at that position, so before includes
        // it.
        Host.post("detectLocation", new JSONObject().put("device_token", Host.prefs().getString("device_id", ""))
                .put("user_id", userId).put("vehicle_category", "Bicycle").put("type", "active")
                .put("latitude", lat).put("longitude", "2"));
        int before = nearby(lat);
        // An unknown user id makes the server refuse the sign-out, so the screen must stay open
        // and the login flag must stay set.
        Host.prefs().edit().putString("user_id", "nobody").commit();

        // Cancelling the dialog must not sign out.
        askToSignOut(home).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(home.isFinishing());
        askToSignOut(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("the server's answer", () -> "User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.isFinishing());
        assertTrue(Host.prefs().getBoolean("user_loged_in", false));

        // The real id comes back and the current position is set to the negative latitude, so the
        // shield the tile turns on below sits outside the count near lat.
        Host.prefs().edit().putString("user_id", userId).putString("current_latitude", "-" + lat)
                .putString("current_longitude", "2").commit();
        home.findViewById(R.id.ll_slide_menu_home).performClick();
        Host.idle();
        HomeFragment.rlBicycle.performClick();
        Host.waitFor("a Bicycle shield", HomeFragment.rlBicycle::isSelected);
        AlertDialog confirm = askToSignOut(home);
        // The confirmation asks with the confirm_logout text.
        assertEquals(home.getString(R.string.confirm_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("login to open", home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Host.prefs().getBoolean("user_loged_in", true));
        assertFalse(Host.prefs().getBoolean("is_shield_activate", true));
        // The count falls by one: sign-out removed the entry registered at the start, and the
        // tile's shield was never counted.
        assertEquals(before - 1, nearby(lat));
    }
}
