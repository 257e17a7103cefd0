/*
 * Drives the dashboard's vehicle tiles, GpsService, the phone and SMS receivers and the warning
 * notification against the server. reset puts the app's static state back and picks a random spot
 * before every test; dashboard signs in and stores that spot; seen asks the server, as another
 * device, whether this spot is reported active for a category; approachingBicycle places another
 * device's bicycle close by so a car user gets the warning notification with id 1.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.RelativeLayout;

import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app2.HomeFragment;
import com.zenlemex.app2.NewHomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.UUID;

/** The dashboard's shields, positioning, GpsService, calls and SMS, the warning's Yes. */
@RunWith(RobolectricTestRunner.class)
public class ShieldTest {
    /**
     * Exact text of the warning notification, trailing space included; several tests compare
     * notification text with it.
     */
    private static final String WARNING = "Careful, there is a Bicycle approaching you ";
    private double lat, lon;   // a fresh spot for each test, away from the other tests' vehicles

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() {
        // The app keeps state in statics that can hold values from an earlier test, so they are
        // set back here: no request in flight, speed 0, no fragment position, no positioning
        // object and the home screen not running.
        CONSTANCES.isWebServiceCallDone = true;
        CONSTANCES.currentSpeed = "0";
        HomeFragment.Latitude = HomeFragment.Longitude = 0;
        NewHomeActivity.mPositioning = null;
        NewHomeActivity.isRunning = false;
        Random r = new Random();
        // Latitude in -60 to 60 and longitude in -170 to 170, rounded to five decimals (12.3456789
        // becomes 12.34568), so each test has its own spot and seen can match it with ==.
        lat = Math.round((r.nextDouble() * 120 - 60) * 1e5) / 1e5;
        lon = Math.round((r.nextDouble() * 340 - 170) * 1e5) / 1e5;
        gps(true);
    }

    /**
     * Returns the manager so a test can switch GPS and use the manager in one expression.
     */
    private static LocationManager gps(boolean on) {
        LocationManager manager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return manager;
    }

    private static String dev() {
        return "dev-" + UUID.randomUUID();
    }

    private void storePosition() {
        Host.prefs().edit().putString("current_latitude", "" + lat).putString("current_longitude", "" + lon).commit();
    }

    /** A signed-in user with a stored position on the dashboard; the services started so far are forgotten. */
    private NewHomeActivity dashboard(String device) throws Exception {
        Host.signIn(device);
        storePosition();
        NewHomeActivity home = Host.start(NewHomeActivity.class);
        // Home start-up may start services of its own; clearing them leaves getNextStartedService
        // reporting only what the test's taps start.
        shadowOf(home.getApplication()).clearStartedServices();
        return home;
    }

    /** Whether another device right here is told of an active vehicle of that category at exactly this spot. */
    private boolean seen(String vehicle) throws Exception {
        // A new random token per call, so the asking device is never the one under test.
        JSONArray near = Host.post("GetUserRadiousInfo", new JSONObject().put("lattitude", "" + lat)
                .put("longitude", "" + lon).put("device_token", dev())).getJSONArray("data");
        for (int i = 0; i < near.length(); i++) {
            JSONObject o = near.getJSONObject(i);
            // Only an entry at exactly this spot with the same category counts.
            if (o.getDouble("lattitude") == lat && o.getDouble("longitude") == lon
                    && vehicle.equals(o.getString("vehi_category"))) return true;
        }
        return false;
    }

    /** Another device's active bicycle moves from 80 m to 20 m south of this spot. */
    private void approachingBicycle() throws Exception {
        String bike = dev();
        // 80 m then 20 m, so the last position stored is 20 m south; a metre of latitude is
        // 1/111195 of a degree (Earth radius 6371 km × π/180), so 80 m is about 0.00072 degrees.
        for (double metres : new double[] {80, 20}) {
            Host.post("detectLocation", new JSONObject().put("device_token", bike).put("type", "active")
                    .put("vehicle_category", "Bicycle").put("latitude", "" + (lat - metres / 111195))
                    .put("longitude", "" + lon));
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification warning() {
        // Null until a notification with id 1 is posted, and null again once it is cancelled.
        return shadowOf(notifications()).getNotification(1);
    }

    private static String text(Notification n) {
        // Throws if the notification has no EXTRA_TEXT.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertIdle() {
        // Idle means every tile unselected and enabled and is_shield_activate false; the default
        // of true makes a missing key fail.
        for (RelativeLayout tile : new RelativeLayout[] {HomeFragment.rlBicycle, HomeFragment.rlBike,
                HomeFragment.rlCar, HomeFragment.rlTaxi}) {
            assertFalse(tile.isSelected());
            assertTrue(tile.isEnabled());
        }
        assertFalse(Host.prefs().getBoolean("is_shield_activate", true));
    }

    private static void ring() {
        // A ringing PHONE_STATE broadcast; idling delivers it to the app's receivers before the
        // caller checks the ringer.
        Host.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Host.idle();
    }

    @Test
    public void bicycleTapActivatesTheShieldAndASecondTapDeactivatesIt() throws Exception {
        NewHomeActivity home = dashboard(dev());
        HomeFragment.rlBicycle.performClick();
        // Activation waits for the server's answer, so selection is polled instead of checked
        // right after the click.
        Host.waitFor("activation", HomeFragment.rlBicycle::isSelected);
        assertTrue(seen("Bicycle"));
        assertFalse(HomeFragment.rlBike.isEnabled());
        assertFalse(HomeFragment.rlCar.isEnabled());
        assertFalse(HomeFragment.rlTaxi.isEnabled());
        // dashboard cleared the earlier services, so the first one started now must be GpsService.
        assertEquals(GpsService.class.getName(),
                shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("Bicycle", Host.prefs().getString("current_activated_vehicle", ""));

        HomeFragment.rlBicycle.performClick();
        String deactivated = home.getString(R.string.shield_deactivated);
        Host.waitFor("deactivation", () -> deactivated.equals(ShadowToast.getTextOfLatestToast()));
        // Once the toast shows, the server no longer lists the bicycle here and all tiles are
        // reset.
        assertFalse(seen("Bicycle"));
        assertIdle();
    }

    @Test
    public void gpsOffGivesAToastAndOnFirstUseTheLicenceOkActivates() throws Exception {
        NewHomeActivity home = dashboard(dev());
        gps(false);
        // With GPS off the tap only gives a toast.
        HomeFragment.rlBicycle.performClick();
        assertEquals(home.getString(R.string.enable_gps), ShadowToast.getTextOfLatestToast());

        gps(true);
        // Clearing is_license_shown makes the next tap show the terms dialog instead of
        // activating.
        Host.prefs().edit().putBoolean("is_license_shown", false).commit();
        HomeFragment.rlBicycle.performClick();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.terms_and_agreement), shadowOf(licence).getTitle().toString());
        // Nothing activates until the dialog's positive button is pressed.
        assertFalse(HomeFragment.rlBicycle.isSelected());
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor("activation", HomeFragment.rlBicycle::isSelected);
        assertTrue(seen("Bicycle"));
        assertTrue(Host.prefs().getBoolean("is_license_shown", false));
    }

    @Test
    public void aFailedActivationLeavesTheTilesIdle() throws Exception {
        // With an empty device id the car tap changes nothing and starts no service.
        NewHomeActivity home = dashboard("");
        HomeFragment.rlCar.performClick();
        Host.idle();
        assertIdle();
        assertNull(shadowOf(home.getApplication()).getNextStartedService());

        Host.prefs().edit().putString("device_id", dev()).commit();
        // With a device id but no active network, the tap shows the no-internet dialog and the
        // server never hears of the car.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeFragment.rlCar.performClick();
        Host.idle();
        assertEquals(home.getString(R.string.internet_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertIdle();
        // Four Wheeled is the category these tests use for the car.
        assertFalse(seen("Four Wheeled"));
    }

    @Test
    public void leavingTheDashboardWhileAnActivationIsInFlightDropsItsAnswer() throws Exception {
        Host.signIn(dev());
        storePosition();
        ActivityController<NewHomeActivity> home = Robolectric.buildActivity(NewHomeActivity.class).setup();
        HomeFragment.rlBicycle.performClick();
        // The activity is destroyed while the activation request is still out; the test passes
        // only if its answer, handled afterwards, sets isWebServiceCallDone back to true.
        home.pause().stop().destroy();
        Host.waitFor("the answer", () -> CONSTANCES.isWebServiceCallDone);
    }

    @Test
    public void aCarNearAnApproachingBicycleGetsTheWarningAndItsSound() throws Exception {
        // The bicycle is already 20 m away when the car tile is tapped.
        approachingBicycle();
        dashboard(dev());
        Host.prefs().edit().putBoolean("setting_visual", true).putBoolean("setting_acoustic", true).commit();
        HomeFragment.rlCar.performClick();
        Host.waitFor("activation", HomeFragment.rlCar::isSelected);
        assertEquals(WARNING, text(warning()));
        assertEquals("Yes", warning().actions[0].title.toString());
        // Besides the warning with its Yes action, acoustic mode posts a second notification with
        // the same text and the default sound.
        assertTrue(shadowOf(notifications()).getAllNotifications().stream()
                .anyMatch(n -> n != warning() && (n.defaults & Notification.DEFAULT_SOUND) != 0 && WARNING.equals(text(n))));
    }

    @Test
    public void aGpsFixIsStoredAndItsSpeedTurnsIntoWholeMph() throws Exception {
        Host.signIn(dev());
        // Pause then resume must leave exactly one GPS listener, not one per resume.
        Robolectric.buildActivity(NewHomeActivity.class).setup().pause().resume();
        assertEquals(1, shadowOf(gps(true)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // 10 m/s is about 22.37 mph, stored as the whole number 22 in CONSTANCES.currentSpeed.
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps(true)).simulateLocation(fix);
        Host.idle();
        assertEquals("" + lat, Host.prefs().getString("current_latitude", ""));
        assertEquals("" + lon, Host.prefs().getString("current_longitude", ""));
        assertEquals("22", CONSTANCES.currentSpeed);
    }

    @Test
    public void gpsServiceTickSendsThePositionAndShowsACarUserTheWarning() throws Exception {
        approachingBicycle();
        Host.signIn(dev());
        storePosition();
        // Preferences of a car user with an active shield; creating GpsService runs a tick that
        // sends the stored spot, and the warning follows.
        Host.prefs().edit().putString("now_which_vehicle", "Four Wheeled").putBoolean("is_shield_activate", true)
                .putBoolean("setting_visual", true).commit();
        Robolectric.buildService(GpsService.class).create();
        Host.waitFor("the warning", () -> warning() != null);
        assertEquals(WARNING, text(warning()));
        assertTrue(seen("Four Wheeled"));
    }

    @Test
    public void gpsServiceNeedsAPositionAndWarnsOnlyCarOrTaxiWithAnActiveShield() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // a tick's request ends within the tick
        approachingBicycle();
        Host.signIn(dev());
        Host.prefs().edit().putBoolean("setting_visual", true).commit();
        // A car user with an active shield but no stored position yet.
        Host.prefs().edit().putString("now_which_vehicle", "Four Wheeled").putBoolean("is_shield_activate", true).commit();
        Robolectric.buildService(GpsService.class).create();
        Host.idle();
        assertEquals("", Host.prefs().getString("previous_latitude", ""));   // no stored position: nothing sent

        storePosition();
        // Two cases that must send the spot yet give no warning: a bicycle with an active shield
        // and a taxi with its shield off; the message passed to assertNull names the case.
        for (String[] c : new String[][] {{"Bicycle", "true"}, {"Four Wheeled - Taxi", "false"}}) {
            Host.prefs().edit().putString("now_which_vehicle", c[0]).putBoolean("is_shield_activate", c[1].equals("true")).commit();
            Robolectric.buildService(GpsService.class).create();
            Host.idle();
            assertTrue(seen(c[0]));
            assertNull(c[0], warning());
        }
        // The vehicle is still Four Wheeled - Taxi, so turning the shield on is the only change,
        // and now the warning comes.
        Host.prefs().edit().putBoolean("is_shield_activate", true).commit();
        Robolectric.buildService(GpsService.class).create();
        Host.idle();
        assertEquals(WARNING, text(warning()));
    }

    @Test
    public void withImOnAnActiveShieldSilencesCallsAndSms() throws Exception {
        dashboard(dev());
        // setting_im_services_on_off enables silencing; before activation a ring still leaves
        // vibrate.
        Host.prefs().edit().putBoolean("setting_im_services_on_off", true).commit();
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ring();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        HomeFragment.rlBicycle.performClick();
        Host.waitFor("activation", HomeFragment.rlBicycle::isSelected);
        ring();
        // With the shield active, a ring switches the phone to silent.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // The ringer is set back to normal so the effect of the SMS broadcast alone shows.
        Host.app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        Host.idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        HomeFragment.rlBicycle.performClick();
        // The deactivation flag and the tile reset arrive separately, so both are waited for.
        Host.waitFor("deactivation", () -> !Host.prefs().getBoolean("is_shield_activate", true));
        Host.waitFor("tiles reset", () -> HomeFragment.rlCar.isEnabled());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode()); // the mode before the ride
        ring();
        // After deactivation a ring no longer silences the phone.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void theWarningsYesActionSaysDoneAndDismissesIt() throws Exception {
        // Posts the warning directly, without a ride; its first action is the Yes button.
        UTILS.showNotificationDialog(Host.app(), WARNING);
        warning().actions[0].actionIntent.send();
        Host.idle();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        // The action toasts Done and cancels notification 1.
        assertNull(warning());
    }
}
