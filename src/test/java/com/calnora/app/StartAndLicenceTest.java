/*
 * Robolectric tests of the app's start and its licence screen. The splash screen's target depends
 * on two prefs flags: no flags opens the licence, is_license_shown opens login, and user_loged_in
 * as well opens home. The first start must also leave a "standin-" device id, the prefix
 * GCMRegistrar gives new registration ids. The licence tests check that accepting needs the
 * toggle, stores the country list and the flag, then opens login, and that offline it shows the
 * network alert instead.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import com.zenlemex.app2.LicenseAgreement;
import com.zenlemex.app2.LoginActivity;
import com.zenlemex.app2.NewHomeActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the licence screen. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLicenceTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Sets up a splash screen and returns the class of the next activity the application recorded.
     * If the splash started nothing, next is null and the call throws NullPointerException.
     */
    private static String startedBySplash() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void startRegistersForPushAndOpensLicenceThenLoginThenHome() throws Exception {
        assertEquals(LicenseAgreement.class.getName(), startedBySplash());
        Host.follow();
        // The prefix shows that the registration id handed out at start reached the app's prefs.
        assertTrue(Host.prefs().getString("device_id", "").startsWith("standin-"));

        // commit() writes synchronously, so the next splash reads the flag. The flags are added in
        // order, so each start checks one more level of routing.
        Host.prefs().edit().putBoolean("is_license_shown", true).commit();
        assertEquals(LoginActivity.class.getName(), startedBySplash());

        Host.prefs().edit().putBoolean("user_loged_in", true).commit();
        assertEquals(NewHomeActivity.class.getName(), startedBySplash());
    }

    @Test
    public void licenceNeedsTheToggleThenStoresCountriesAndOpensLogin() throws Exception {
        LicenseAgreement licence = Host.start(LicenseAgreement.class);
        // Without the toggle checked, accepting must only show the toast and leave the flag unset.
        licence.findViewById(R.id.btnAccept).performClick();
        assertEquals(licence.getString(R.string.accept_terms_conditions), ShadowToast.getTextOfLatestToast());
        assertFalse(Host.prefs().getBoolean("is_license_shown", false));

        ((ToggleButton) licence.findViewById(R.id.tglCheckBox)).setChecked(true);
        licence.findViewById(R.id.btnAccept).performClick();
        // Waiting is needed because login opens only after the country list has been fetched.
        Host.waitFor("login to open", licence::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(licence).getNextStartedActivity().getComponent().getClassName());
        // The stored list must parse as a JSON object whose "data" array is not empty.
        JSONObject countries = new JSONObject(Host.prefs().getString("country_list", ""));
        assertTrue(countries.getJSONArray("data").length() > 0);
        assertTrue(Host.prefs().getBoolean("is_license_shown", false));
    }

    @Test
    public void licenceArrowsScrollAndOfflineAcceptShowsTheNetworkAlert() {
        Activity licence = Host.start(LicenseAgreement.class);
        ScrollView scroll = (ScrollView) licence.findViewById(R.id.scrollView);
        licence.findViewById(R.id.ivScrollDown).performClick();
        // Each arrow moves the scroll by 50 px: down from 0 to 50, then up back to 0.
        assertEquals(50, scroll.getScrollY());
        licence.findViewById(R.id.ivScrollUp).performClick();
        assertEquals(0, scroll.getScrollY());

        // With no active network the app treats the device as offline, so accept must show the
        // alert and keep the licence screen open.
        shadowOf((ConnectivityManager) licence.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((ToggleButton) licence.findViewById(R.id.tglCheckBox)).setChecked(true);
        licence.findViewById(R.id.btnAccept).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(licence.getString(R.string.internet_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(licence.isFinishing());
    }
}
