/*
 * Each test signs in a fresh user, builds the home screen, clicks one drawer entry and checks that
 * screen: About's collapsible sections and asset pages, the Promos title, Profile's shown and
 * saved fields, Settings' toggles and minimum speed, and Share's chooser. Saves are checked twice,
 * against the preferences and against what login() gets back from the server.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenlemex.app2.NewHomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** About, Promos, Profile, Settings and Share, each opened from the home drawer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The user registered for the current test; its email, user_id and speed are what the screens
     * should show.
     */
    private JSONObject user;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    @Before
    public void signIn() throws Exception {
        user = Host.signIn("dev-" + UUID.randomUUID());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Builds a fresh home screen on each call and clicks the drawer entry; idling runs the queued
     * work so the chosen screen's views can be found through the activity.
     */
    private static NewHomeActivity open(int menuItem) {
        NewHomeActivity home = Host.start(NewHomeActivity.class);
        home.findViewById(menuItem).performClick();
        Host.idle();
        return home;
    }

    private static String text(NewHomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void type(NewHomeActivity home, int id, String text) {
        ((EditText) home.findViewById(id)).setText(text);
    }

    private JSONObject login() throws Exception {
        // The password matches the one Host.signIn registers with, and data is the user as the
        // server now stores it.
        return Host.post("CheckUserLogin", new JSONObject().put("email", user.getString("email"))
                .put("password", "secret")).getJSONObject("data");
    }

    /**
     * The save's answer comes back asynchronously, so success is judged by the toast the screen
     * shows once it arrives.
     */
    private static void save(NewHomeActivity home, String toast) throws Exception {
        home.findViewById(R.id.btnSave).performClick();
        Host.waitFor(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Uploads a small picture to the stand-in; returns its URL. */
    private static String upload() throws Exception {
        // The upload base is the API address with its api/RegistrationNew/ path replaced by
        // upload/.
        String name = "pic-" + UUID.randomUUID() + ".png", upload = Host.API.replace("api/RegistrationNew/", "upload/");
        HttpURLConnection c = (HttpURLConnection) new URL(upload + "upload.php").openConnection();
        c.setDoOutput(true);
        // A hand-built multipart body with boundary b0: one part named uploadedfile holding a 3 by
        // 2 PNG, then the closing boundary.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes("UTF-8"));
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        }
        // Reading the response completes the request; the returned address puts the same file name
        // under image/.
        c.getInputStream().close();
        return upload + "image/" + name;
    }

    @Test
    public void aboutSectionsOpenAndCloseAndPagesComeFromAssets() throws Exception {
        NewHomeActivity home = open(R.id.ll_slide_menu_about);
        // Each pair is a title view and the body it toggles.
        int[][] sections = { { R.id.txtTdgCompanyTitle, R.id.rlAboutTdgCompany }, { R.id.txtLegalTitle, R.id.rlLegal },
                { R.id.txtTermsAndConditionTitle, R.id.txtTermsAndConditionDescription },
                { R.id.txtPrivacyPolicyTitle, R.id.txtPrivacyPolicyDescription },
                { R.id.txtEulaTitle, R.id.txtEulaDescription }, { R.id.txtContactUs, R.id.rlContactUs },
                { R.id.txtFollowUs, R.id.rlFollowUs } };
        // Every body starts hidden and each title click flips it, so two clicks bring it back to
        // GONE.
        for (int[] s : sections) {
            View section = home.findViewById(s[1]);
            assertEquals(View.GONE, section.getVisibility());
            home.findViewById(s[0]).performClick();
            assertEquals(View.VISIBLE, section.getVisibility());
            home.findViewById(s[0]).performClick();
            assertEquals(View.GONE, section.getVisibility());
        }
        String[] pages = { "terms_and_condition.html", "privacy_policy.html", "about_company.html" };
        for (int i = 0; i < pages.length; i++) {
            // Entries 2 to 4 of sections are the terms, privacy and EULA bodies, so the EULA's
            // WebView is expected to load about_company.html.
            WebView page = (WebView) home.findViewById(sections[i + 2][1]);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            // Opening throws if the file is missing from the app's assets.
            home.getAssets().open(pages[i]).close();
        }
        // Read from about_company.html because that is the page the EULA body loads.
        String eula = new java.util.Scanner(home.getAssets().open("about_company.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(eula.contains("<h2>End User License Agreement</h2>") && eula.contains("non-transferable license"));
    }

    @Test
    public void promosOpensWithItsTitle() {
        NewHomeActivity home = open(R.id.ll_slide_menu_promos);
        // The title sits in the action bar's custom view, not in the screen's own layout.
        TextView title = (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.title);
        assertEquals(home.getString(R.string.promos), title.getText().toString());
    }

    @Test
    public void profileShowsTheStoredOneAndSavesAnEdit() throws Exception {
        // The stored values fill the fields, country_list supplies the spinner's countries and
        // country chooses the selected one.
        Host.prefs().edit().putString("birthday", "1990-05-01").putString("gender", "Female")
                .putString("zipcode", "28001").putString("country", "Spain")
                .putString("country_list", "{\"status\":\"1\",\"data\":[{\"country_name\":\"France\"},"
                        + "{\"country_name\":\"Spain\"}]}").commit();
        // Gives the user a picture on the server so the action bar has an image to load.
        Host.post("EditProfile", new JSONObject().put("user_id", user.getString("user_id")).put("profile_image", upload()));
        NewHomeActivity home = open(R.id.ll_slide_menu_profile);
        String[] shown = { "Rider", user.getString("email"), "1990-05-01", "Female", "28001" };
        int[] fields = { R.id.edtUserName, R.id.edtEmailAddress, R.id.edtBirthday, R.id.edtSex, R.id.edtZipCode };
        for (int i = 0; i < fields.length; i++) assertEquals(shown[i], text(home, fields[i]));
        Spinner country = (Spinner) home.findViewById(R.id.spnCountry);
        assertEquals("Spain", country.getSelectedItem());

        type(home, R.id.edtUserName, "Rider Two");
        type(home, R.id.edtZipCode, "75001");
        // The test expects position 1 to be saved as France.
        country.setSelection(1);
        save(home, home.getString(R.string.profile_saved));
        // The server's copy must carry the new name, zip code and country, and the preferences the
        // new name and country.
        JSONObject saved = login();
        assertEquals("Rider Two", saved.getString("username"));
        assertEquals("75001", saved.getString("zipcode"));
        assertEquals("France", saved.getString("country_name"));
        assertEquals("Rider Two", Host.prefs().getString("username", ""));
        assertEquals("France", Host.prefs().getString("country", ""));
        ImageView picture = (ImageView) home.getSupportActionBar().getCustomView().findViewById(R.id.ivProfilePicAb);
        // The picture loads asynchronously into the action bar; a BitmapDrawable means it arrived.
        Host.waitFor("picture", () -> picture.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void profileRefusesABadEmailAndShowsTheServersMessage() throws Exception {
        NewHomeActivity home = open(R.id.ll_slide_menu_profile);
        type(home, R.id.edtEmailAddress, "not-an-email");
        // The format check gives its toast at once, before any request, so no wait is needed.
        home.findViewById(R.id.btnSave).performClick();
        assertEquals(home.getString(R.string.please_enter_email_valid), ShadowToast.getTextOfLatestToast());

        // An address already registered to another user passes the format check; the server's
        // refusal text becomes the toast.
        type(home, R.id.edtEmailAddress, Host.newUser("other").getString("email"));
        save(home, "Email already exists");
        // A refused save leaves the stored email unchanged.
        assertEquals(user.getString("email"), Host.prefs().getString("email", ""));
    }

    @Test
    public void settingsShowTheStoredValuesAndSaveChanges() throws Exception {
        // Opposite values for the two toggles show that each reads its own key.
        Host.prefs().edit().putBoolean("setting_acoustic", true).putBoolean("setting_automatic_activation", false).commit();
        NewHomeActivity home = open(R.id.ll_slide_menu_settings);
        ToggleButton acoustic = (ToggleButton) home.findViewById(R.id.tglAcoustic);
        ToggleButton automatic = (ToggleButton) home.findViewById(R.id.tglAutomaticActivation);
        assertTrue(acoustic.isChecked());
        assertFalse(automatic.isChecked());
        // The field shows the speed signIn stored from the registration answer.
        assertEquals(user.getString("speed"), text(home, R.id.edtMinSpeed));

        acoustic.setChecked(false);
        automatic.setChecked(true);
        type(home, R.id.edtMinSpeed, "12");
        save(home, home.getString(R.string.settings_saved));
        JSONObject saved = login();
        // The server reports the toggles as the strings 0 and 1.
        assertEquals("0", saved.getString("acoustic_notification"));
        assertEquals("1", saved.getString("automatic_activation"));
        assertEquals("12", saved.getString("speed"));
        assertFalse(Host.prefs().getBoolean("setting_acoustic", true));
        assertTrue(Host.prefs().getBoolean("setting_automatic_activation", false));
        // The key signIn filled from the server's speed now holds the edited value.
        assertEquals("12", Host.prefs().getString("min_speed_to_activate_shield", ""));
    }

    @Test
    public void shareOffersTheShareTextThroughAChooser() {
        NewHomeActivity home = open(R.id.ll_slide_menu_share);
        home.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(home.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
