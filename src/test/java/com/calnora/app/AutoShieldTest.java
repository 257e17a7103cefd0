/*
 * Exercises the background speed watcher MyService together with the home dashboard: tests set a
 * speed in the shared CONSTANCES state, advance the main looper in 30-second passes, and watch the
 * results in the dashboard's vehicle tiles, in broadcasts caught by a local listener, in the
 * preferences and at the test server. Static state in CONSTANCES, NewHomeActivity, HomeFragment
 * and LocalBroadcastManager survives between tests, so reset clears it before each test and stop
 * unregisters the listener and tears down any dashboard after it. Each instance also picks its own
 * random position so server lookups see only this test's device.
 */
package com.calnora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.custom.speedometer.MyService;
import com.zenlemex.app2.HomeFragment;
import com.zenlemex.app2.NewHomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** MyService's automatic activation and deactivation, and the dashboard's messages. */
@RunWith(RobolectricTestRunner.class)
public class AutoShieldTest {
    /**
     * Every message string broadcast on the dashboard's update action, in order; tests compare the
     * whole list, so an extra or repeated message fails them.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getStringExtra("com.zenlemex.app.ui.message"));
        }
    };
    private final Random random = new Random();
    /**
     * nextInt(600000) gives 0 to 599999, so each coordinate lies between 10 and 69.9999 in steps
     * of 0.0001; for example 123456 gives 22.3456. Distinct positions per test keep other tests'
     * shields out of activeAtServer.
     */
    private final double lat = 10 + random.nextInt(600000) / 10000.0, lon = 10 + random.nextInt(600000) / 10000.0;
    /**
     * Left null when a test tears the dashboard down itself, so stop skips it.
     */
    private ActivityController<NewHomeActivity> home;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void reset() throws Exception {
        // LocalBroadcastManager is a static singleton: drop the dashboards other tests left registered in it
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Speed is held as a string in CONSTANCES; zero here means no test begins above the
        // minimum speed.
        CONSTANCES.currentSpeed = "0";
        CONSTANCES.isWebServiceCallDone = true;
        CONSTANCES.isHomeFragmentActivated = false;
        NewHomeActivity.isRunning = false;
        HomeFragment.Latitude = HomeFragment.Longitude = 0;
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(listener, new IntentFilter("com.zenlemex.app.ui.update"));
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(listener);
        // Runs the rest of the lifecycle so the dashboard does not stay running into the next
        // test.
        if (home != null) home.pause().stop().destroy();
    }

    /** A signed-in user on the dashboard with a stored position, automatic activation on, minimum speed 5. */
    private void dashboard(boolean remember, String vehicle) throws Exception {
        Host.signIn("dev-" + UUID.randomUUID());
        Host.prefs().edit().putString("current_latitude", "" + lat).putString("current_longitude", "" + lon)
                .putString("min_speed_to_activate_shield", "5").putBoolean("setting_automatic_activation", true)
                .putBoolean("setting_remember_last_shield", remember).putString("now_which_vehicle", vehicle).commit();
        // GPS is reported as enabled, and setup() takes the activity through create, start and
        // resume, so the dashboard is in front when this returns.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home = Robolectric.buildActivity(NewHomeActivity.class).setup();
    }

    /**
     * Each pass moves the main looper clock 30 seconds, which the tests treat as one check by the
     * service: seven slow passes leave a shield on and the eighth turns it off.
     */
    private static void passes(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static int counter(String name) {
        // The default of -1 tells an absent counter apart from a reset one at 0.
        return Host.prefs().getInt(name, -1);
    }

    /** Whether the stand-in lists this test's device as an active shield at its position. */
    private boolean activeAtServer() throws Exception {
        JSONArray near = Host.post("GetUserRadiousInfo", new JSONObject().put("device_token", "probe")
                .put("lattitude", "" + lat).put("longitude", "" + lon)).getJSONArray("data");
        for (int i = 0; i < near.length(); i++) {
            JSONObject o = near.getJSONObject(i);
            // Exact double comparison works because the position was sent as Double's string form,
            // which parses back to the same value.
            if (o.getDouble("lattitude") == lat && o.getDouble("longitude") == lon) return true;
        }
        return false;
    }

    @Test
    public void fastPassActivatesTheRememberedShieldAndEightSlowPassesDeactivateIt() throws Exception {
        dashboard(true, "Bicycle");
        // 20 is above the stored minimum of 5.
        CONSTANCES.currentSpeed = "20";
        Host.follow();
        Host.waitFor("the shield to activate", HomeFragment.rlBicycle::isSelected);
        // Exactly one activation message, and the other tiles are disabled while the Bicycle
        // shield is on.
        assertEquals(Collections.singletonList("please_activate_shield"), sent);
        assertFalse(HomeFragment.rlBike.isEnabled());
        assertTrue(activeAtServer());

        CONSTANCES.currentSpeed = "0";
        // Seven slow passes are still one short of deactivation, so the list must not grow yet.
        passes(7);
        assertEquals(Collections.singletonList("please_activate_shield"), sent);
        passes(1);
        Host.waitFor("the shield to deactivate", () -> !HomeFragment.rlBicycle.isSelected());
        assertEquals(Arrays.asList("please_activate_shield", "please_deactivate_all_shield"), sent);
        assertTrue(HomeFragment.rlBike.isEnabled());
        assertEquals(Host.app().getString(R.string.shield_deactivated), ShadowToast.getTextOfLatestToast());
        assertFalse(activeAtServer());
    }

    @Test
    public void inTheBackgroundTheServiceDeactivatesAtTheServerItself() throws Exception {
        dashboard(true, "Bicycle");
        Host.follow(); // MyService watches the speed ("0") while the rider taps the shield on
        HomeFragment.rlTaxi.performClick();
        Host.waitFor("the shield to activate", HomeFragment.rlTaxi::isSelected);
        // Stopping the dashboard clears is_app_is_on, which leaves the deactivation to the
        // service.
        home.pause().stop();
        home = null;
        assertFalse(Host.prefs().getBoolean("is_app_is_on", true));

        passes(8);
        Host.waitFor("the server deactivation", () -> !Host.prefs().getBoolean("is_shield_activate", true));
        assertFalse(activeAtServer());
        assertEquals("", Host.prefs().getString("current_activated_vehicle", null));
        Host.waitFor("the tiles to reset", HomeFragment.rlTaxi::isEnabled);
        assertFalse(HomeFragment.rlTaxi.isSelected());
        // Nothing was broadcast: in the background the service acts at the server and in the
        // preferences instead of messaging the dashboard.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void withoutARememberedVehicleTheOnScreenDialogAsks() throws Exception {
        dashboard(false, "");
        CONSTANCES.currentSpeed = "20";
        Host.follow();
        // With no remembered vehicle a fast pass asks through a dialog on the dashboard; item 2
        // picks Four Wheeled, which lights the car tile.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence[] items = shadowOf(dialog).getItems();
        assertArrayEquals(new String[] {"Bicycle", "Motorcycle", "Four Wheeled", "Cancel"},
                Arrays.stream(items).map(CharSequence::toString).toArray());
        shadowOf(dialog).clickOnItem(2);
        Host.waitFor("the shield to activate", () -> Host.prefs().getBoolean("is_shield_activate", false));
        assertEquals("Four Wheeled", Host.prefs().getString("now_which_vehicle", ""));
        assertEquals(Collections.singletonList("please_activate_shield"), sent);
        assertTrue(HomeFragment.rlCar.isSelected());
        assertTrue(activeAtServer());
    }

    @Test
    public void inTheBackgroundAFastPassOpensTheDashboardOnTheRememberedOrTheChosenShield() throws Exception {
        dashboard(true, "Bicycle");
        home.pause().stop();
        CONSTANCES.currentSpeed = "20";
        // Creating the service with the dashboard stopped and the speed above the minimum opens
        // NewHomeActivity flagged as coming from the custom notification, disables the keyguard
        // and holds a wake lock.
        Robolectric.buildService(MyService.class).create();
        Host.idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewHomeActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from_custom_notification", false));
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("probe");
        assertFalse(shadowOf(keyguard).isEnabled());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // keyguard and screen given back
        assertTrue(shadowOf(keyguard).isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        Host.prefs().edit().putString("now_which_vehicle", "").commit();   // none remembered: the lock-screen dialog asks
        // With no vehicle remembered the next pass shows a dialog over the lock screen instead;
        // choosing item 0 stores Bicycle and gives keyguard and wake lock back.
        passes(1);
        assertFalse(shadowOf(keyguard).isEnabled());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        assertTrue(shadowOf(keyguard).isEnabled());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Bicycle", Host.prefs().getString("now_which_vehicle", ""));
        home.destroy();
        // The dashboard is rebuilt from the intent the service just started, so it arrives with
        // the notification flag and activates the chosen shield.
        home = Robolectric.buildActivity(NewHomeActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Host.waitFor("the shield to activate", () -> Host.prefs().getBoolean("is_shield_activate", false));
        assertTrue(HomeFragment.rlBicycle.isSelected());
        assertTrue(activeAtServer());
    }

    @Test
    public void slowPassesCountFastOnesResetAndNothingActivatesWithAutomaticActivationOff() {
        // No dashboard here: is_app_is_on is set by hand and automatic activation is left unset,
        // so passes only update the counters.
        Host.prefs().edit().putString("min_speed_to_activate_shield", "5").putBoolean("is_app_is_on", true)
                .putBoolean("setting_remember_last_shield", true).putString("now_which_vehicle", "Bicycle")
                .putInt("on_desk_counter", 3).putInt("deactivate_counter", 3).commit();
        // A speed equal to the minimum counts as slow: with both at 5, each counter goes from 3 to
        // 4.
        CONSTANCES.currentSpeed = "5";
        Robolectric.buildService(MyService.class).create();
        Host.idle();
        assertEquals(4, counter("on_desk_counter"));
        assertEquals(4, counter("deactivate_counter"));

        // One pass at 20 resets both counters to 0 but broadcasts nothing while automatic
        // activation is off.
        CONSTANCES.currentSpeed = "20";
        passes(1);
        assertEquals(0, counter("on_desk_counter"));
        assertEquals(0, counter("deactivate_counter"));
        assertTrue(sent.isEmpty());

        Host.prefs().edit().putBoolean("setting_automatic_activation", true).commit();
        // Turning the setting on makes the very next fast pass ask for activation.
        passes(1);
        assertEquals(Collections.singletonList("please_activate_shield"), sent);
    }

    /** Pushes a message as GCM delivers it (the receiver hands it to GCMIntentService) and returns the warning shown. */
    private static String push(String message) throws Exception {
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        Host.idle();
        Host.follow();
        Host.idle();
        // The warning is read from the text extra of notification id 1.
        Notification shown = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushedTextIsShownByTheDashboardOrWithNoDashboardByTheService() throws Exception {
        // The first push comes before any dashboard exists and with the listener removed, so
        // nothing is registered for dashboard broadcasts; the second comes with a dashboard
        // running.
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(listener);
        assertEquals("Bridge closed", push("Bridge closed"));
        dashboard(true, "");
        assertEquals("Road works ahead", push("Road works ahead"));
    }
}
