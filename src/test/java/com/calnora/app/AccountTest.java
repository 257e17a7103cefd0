/*
 * Drives the login, password and registration screens under Robolectric against a test server
 * started once per class. Results are checked in three places: toasts and dialogs the screens
 * show, values written to the preferences read through Host.prefs, and the server's own answers
 * fetched with Host.post. Each test makes its own user, so tests share the server but not
 * accounts. Small helpers type into fields, click, and collect the next toast, dialog or started
 * activity.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenlemex.app.custom.DatePickerFragment;
import com.zenlemex.app2.LoginActivity;
import com.zenlemex.app2.NewHomeActivity;
import com.zenlemex.app2.RegistrationActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

/** Login, forgot and change password, registration. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void login(Activity a, String email, String password) {
        type(a, R.id.edtEmailAddress, email);
        type(a, R.id.edtPassword, password);
        a.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Clearing the shadow's toast record first lets several checks run in a row on one screen;
     * without it the wait would end at once on the previous toast and return stale text.
     */
    private static String toastAfter(Runnable click) throws InterruptedException {
        ShadowToast.reset();
        click.run();
        Host.waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Asks the server directly, bypassing the screens, so password changes are judged by their
     * effect; only a status equal to the string "1" counts as a successful login.
     */
    private static boolean logsIn(String email, String password) throws Exception {
        return Host.post("CheckUserLogin", new JSONObject().put("email", email).put("password", password))
                .getString("status").equals("1");
    }

    /**
     * Takes whatever dialog was created last, so the link must open its dialog synchronously on
     * the click.
     */
    private static Dialog dialogFrom(Activity a, int link) {
        a.findViewById(link).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String startedBy(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loginOpensHomeStoresTheProfileAndRemembersTheFields() throws Exception {
        JSONObject user = Host.newUser("pass1");
        String email = user.getString("email");
        LoginActivity login = Host.start(LoginActivity.class);
        login(login, email, "pass1");
        // The login activity finishes itself once home opens, so waiting for isFinishing waits out
        // the server round trip.
        Host.waitFor("home", login::isFinishing);
        assertEquals(NewHomeActivity.class.getName(), startedBy(login));
        // The profile the server returned is copied into the preferences; the name and minimum
        // speed checked here are the values the test expects the server to report for a fresh
        // user.
        assertEquals(user.getString("user_id"), Host.prefs().getString("user_id", ""));
        assertEquals(email, Host.prefs().getString("email", ""));
        assertEquals("Rider", Host.prefs().getString("username", ""));
        assertEquals("5", Host.prefs().getString("min_speed_to_activate_shield", ""));
        assertTrue(Host.prefs().getBoolean("setting_acoustic", false));
        assertTrue(Host.prefs().getBoolean("user_loged_in", false));

        // A second launch with remember-me left at its default shows the stored email and password
        // again; the next test unchecks it to show the opposite.
        LoginActivity next = Host.start(LoginActivity.class);
        assertEquals(email, text(next, R.id.edtEmailAddress));
        assertEquals("pass1", text(next, R.id.edtPassword));
    }

    @Test
    public void loginRefusesBadInputWrongPasswordAndOffline() throws Exception {
        String email = Host.newUser("pass1").getString("email");
        LoginActivity login = Host.start(LoginActivity.class);
        // The checks follow the screen's order: empty email, malformed email, empty password, then
        // the server's refusal, which arrives as the server's own text rather than a string
        // resource.
        assertEquals(login.getString(R.string.please_enter_email), toastAfter(() -> login(login, "", "x")));
        assertEquals(login.getString(R.string.please_enter_email_valid), toastAfter(() -> login(login, "rider@", "x")));
        assertEquals(login.getString(R.string.please_enter_password), toastAfter(() -> login(login, email, "")));
        assertEquals("Invalid email or password", toastAfter(() -> login(login, email, "wrong")));
        assertFalse(login.isFinishing());

        // With no active network the screen refuses before contacting the server and reports it in
        // an alert dialog, not a toast.
        shadowOf((ConnectivityManager) login.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login(login, email, "pass1");
        assertEquals(login.getString(R.string.internet_not_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void loginWithoutRememberMeLeavesTheFieldsEmptyNextTime() throws Exception {
        String email = Host.newUser("pass1").getString("email");
        LoginActivity login = Host.start(LoginActivity.class);
        ((ToggleButton) login.findViewById(R.id.tglCheckBox)).setChecked(false);
        login(login, email, "pass1");
        Host.waitFor("home", login::isFinishing);
        assertFalse(Host.prefs().getBoolean("user_loged_in", true));
        // The null default proves the password is overwritten with an empty string rather than
        // removed.
        assertEquals("", Host.prefs().getString("password", null));
        assertEquals("", text(Host.start(LoginActivity.class), R.id.edtEmailAddress));
    }

    @Test
    public void forgotPasswordGivesTheServersMessageAndReplacesThePassword() throws Exception {
        String email = Host.newUser("pass1").getString("email");
        LoginActivity login = Host.start(LoginActivity.class);
        // An unknown address first, then the user's own; each round opens a fresh dialog from the
        // link and reads the server's message from the toast.
        for (String[] c : new String[][] {{"nobody@example.com", "Email not registered"},
                {email, "A new password has been sent to your email"}}) {
            Dialog dialog = dialogFrom(login, R.id.txtForgotPassword);
            ((EditText) dialog.findViewById(R.id.edtEnterEmailAddress)).setText(c[0]);
            assertEquals(c[1], toastAfter(() -> dialog.findViewById(R.id.btnForgotPassword).performClick()));
        }
        // A successful reset replaces the old password, so pass1 stops working.
        assertFalse(logsIn(email, "pass1"));
    }

    @Test
    public void changePasswordChecksBothFieldsAndTheCurrentOneThenTheNewOneLogsIn() throws Exception {
        // The test relies on a user made by Host.signIn having the current password secret, which
        // the last step enters.
        String email = Host.signIn("dev-" + UUID.randomUUID()).getString("email");
        LoginActivity login = Host.start(LoginActivity.class);
        Dialog dialog = dialogFrom(login, R.id.txtChangePassword);
        EditText first = (EditText) dialog.findViewById(R.id.edtNewPassword);
        EditText second = (EditText) dialog.findViewById(R.id.edtRetypeNewPassword);
        EditText current = (EditText) dialog.findViewById(R.id.edtOldPassword);
        Runnable update = () -> dialog.findViewById(R.id.btnUpdatePassword).performClick();
        // Validation order: an empty new password is refused first, then two different entries,
        // then a wrong current password, which is still empty at this point.
        assertEquals(login.getString(R.string.please_enter_new_password), toastAfter(update));
        first.setText("new1");
        second.setText("new2");
        assertEquals(login.getString(R.string.both_password_doesnt_match), toastAfter(update));
        second.setText("new1");
        assertEquals("Current password is incorrect", toastAfter(update));
        // A refused change must leave the stored password untouched.
        assertFalse(logsIn(email, "new1"));
        current.setText("secret");
        assertEquals("Password changed successfully", toastAfter(update));
        assertTrue(logsIn(email, "new1"));
        assertFalse(logsIn(email, "secret"));
    }

    /**
     * Sets all four fields each time, so every case below starts from a complete form and varies
     * one thing.
     */
    private static void fill(Activity a, String email, String password, String again) {
        type(a, R.id.edtUserName, "Newbie");
        type(a, R.id.edtEmailAddress, email);
        type(a, R.id.edtPassword, password);
        type(a, R.id.edtRePassword, again);
    }

    @Test
    public void registerWithPhotoBirthdayAndGenderOpensHome() throws Exception {
        // Eight characters of a random UUID keep the address unused even when earlier runs left
        // accounts on the same server.
        String email = "new" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        RegistrationActivity reg = Host.start(RegistrationActivity.class);

        // Focus alone opens the picker; idling the main looper lets the fragment transaction that
        // adds it under the tag datePicker run.
        reg.findViewById(R.id.edtBirthday).requestFocus();
        Host.idle();
        DialogFragment picker = (DialogFragment) reg.getFragmentManager().findFragmentByTag("datePicker");
        assertTrue(picker instanceof DatePickerFragment);
        DatePickerDialog date = (DatePickerDialog) picker.getDialog();
        // Months are zero-based in DatePickerDialog, so 4 means May and the field shows
        // 1990-05-17.
        date.updateDate(1990, 4, 17);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("1990-05-17", text(reg, R.id.edtBirthday));

        reg.findViewById(R.id.edtSex).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Female", text(reg, R.id.edtSex));

        // An 8 by 8 bitmap is compressed to PNG and served by the shadow content resolver at a
        // content URI, so the pick result below points at real image bytes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(reg.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        reg.findViewById(R.id.ivProfilePic).performClick();
        // Item 1 of the picture dialog starts an activity for result; the test answers it with
        // RESULT_OK and the registered URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        fill(reg, email, "pw", "pw");
        reg.findViewById(R.id.btnRegister).performClick();
        // Advancing the main looper two seconds lets delayed work posted during registration run
        // before the wait for the screen to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitFor("home", reg::isFinishing);
        assertEquals(NewHomeActivity.class.getName(), startedBy(reg));
        assertTrue(Host.prefs().getBoolean("user_loged_in", false));
        // The server's record is read back by logging in as the new user, which returns the stored
        // profile under data.
        JSONObject known = Host.post("CheckUserLogin", new JSONObject().put("email", email).put("password", "pw"))
                .getJSONObject("data");
        assertEquals("1990-05-17 Female", known.getString("birthdate") + " " + known.getString("gender"));
        String image = Host.prefs().getString("profile_image", "");
        assertEquals(image, known.getString("profile_image"));
        assertTrue(image, image.startsWith("https://backend.example/upload/image/"));
        HttpURLConnection c = (HttpURLConnection) new URL(image).openConnection();
        assertEquals(200, c.getResponseCode());
        // The bitmap sent was 8 pixels wide and the one served back is 4, so the test expects the
        // picture halved before storage.
        assertEquals(4, BitmapFactory.decodeStream(c.getInputStream()).getWidth());
    }

    @Test
    public void registerRefusesBadInputAndATakenEmail() throws Exception {
        // The form is refilled before each click; the taken email is well formed, so only the
        // server can reject it in the last case.
        String taken = Host.newUser("pw").getString("email");
        RegistrationActivity reg = Host.start(RegistrationActivity.class);
        Runnable register = () -> reg.findViewById(R.id.btnRegister).performClick();
        fill(reg, taken, "pw", "pw");
        type(reg, R.id.edtUserName, "");
        assertEquals(reg.getString(R.string.please_enter_username), toastAfter(register));
        // The text taken has no at sign, so the email format check fails before anything else.
        fill(reg, "taken", "pw", "pw");
        assertEquals(reg.getString(R.string.please_enter_email_valid), toastAfter(register));
        fill(reg, taken, "pw", "px");
        assertEquals(reg.getString(R.string.passwords_dont_match), toastAfter(register));
        fill(reg, taken, "pw", "pw");
        assertEquals(reg.getString(R.string.email_exists), toastAfter(register));
        assertFalse(reg.isFinishing());
    }
}
