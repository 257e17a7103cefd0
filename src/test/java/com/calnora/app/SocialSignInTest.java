/*
 * Robolectric tests that drive the login screen's Facebook and Twitter buttons end to end. An
 * unknown account must lead to RegistrationActivity with the provider, auth id and profile fields
 * passed as extras. Once register() has posted the same id to the server, the same button must
 * lead to NewHomeActivity and store the user in prefs. The Facebook account comes from
 * Session.setStandInAccount, which is static and cleared after each test. The Twitter account
 * comes from answering the authorisation dialog's WebView with a chosen screen name.
 */
package com.calnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.zenlemex.app2.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Signing in with Facebook and Twitter on the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    /**
     * Runs once per class; every test reaches the server through StandIn, so it must be listening
     * before the first one.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.ensureRunning();
    }

    /**
     * Both values are static in the Session class, so without this reset a signed-in account or
     * open session would carry into the next test's Facebook sign-in.
     */
    @After
    public void signOutOfFacebook() {
        Session.setStandInAccount(null);
        Session.setActiveSession(null);
    }

    /**
     * Clicks the button on a new login screen, waits until that screen finishes and returns the
     * intent it started. The wait is needed because the Session and Request classes report back
     * through main-thread posts, not during the click.
     */
    private static Intent signInWith(int button) throws Exception {
        LoginActivity login = Host.start(LoginActivity.class);
        login.findViewById(button).performClick();
        Host.waitFor("the next screen", login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The random email keeps repeated runs from colliding on the email. The username "Known" is
     * the value the later assertions expect to find in prefs after a known-user sign-in.
     */
    private static void register(String provider, String authId) throws Exception {
        Host.post("userRegistation", new JSONObject().put("email", UUID.randomUUID() + "@example.com")
                .put("username", "Known").put("auth_provider", provider).put("auth_id", authId));
    }

    @Test
    public void facebookOpensNothingUnsignedThenUnknownRegistrationPrefilledThenKnownHome() throws Exception {
        // With no account set, the Session class has nobody signed in, so the click must start
        // nothing and leave the login screen open.
        LoginActivity login = Host.start(LoginActivity.class);
        login.findViewById(R.id.ivLoginWithFb).performClick();
        Host.idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // A fresh id on each run keeps the account unknown to the server, so this first sign-in
        // must go to registration.
        String id = "fb-" + UUID.randomUUID();
        Session.setStandInAccount(Map.of("id", id, "name", "Ann Rider", "email", "ann@example.com", "gender", "female"));
        Intent next = signInWith(R.id.ivLoginWithFb);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("auth_id"));
        assertEquals("facebook", next.getStringExtra("auth_provider"));
        HttpServer graph = slowPicture();   // the screen opens at once and shows the picture when it arrives
        // Points the picture extra at the local slow server, so the test decides when the picture
        // arrives.
        next.putExtra("user_image", "http://127.0.0.1:" + graph.getAddress().getPort() + "/picture");
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        ImageView picture = (ImageView) registration.findViewById(R.id.ivProfilePic);
        // A width of 6 tells the served picture apart from any placeholder drawable the view may
        // already hold.
        BooleanSupplier shown = () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 6;
        // Checked before waiting: the server sleeps 2 s, so a picture already shown here would
        // mean the screen waited for the download before appearing.
        assertFalse(shown.getAsBoolean());
        Host.waitFor("the picture", shown);
        // Stopped only after the picture has arrived; a delay of 0 closes the server without
        // waiting for open exchanges.
        graph.stop(0);
        assertEquals("Ann Rider", text(registration, R.id.edtUserName));
        assertEquals("ann@example.com", text(registration, R.id.edtEmailAddress));
        // The account's "female" must be shown as the app's string resource, not as the raw value.
        assertEquals(registration.getString(R.string.female), text(registration, R.id.edtSex));

        // Registering the same id makes the next Facebook sign-in take the known-user path, which
        // stores the server's username and the logged-in flag.
        register("facebook", id);
        assertEquals(NewHomeActivity.class.getName(), signInWith(R.id.ivLoginWithFb).getComponent().getClassName());
        assertEquals("Known", Host.prefs().getString("username", ""));
        assertTrue(Host.prefs().getBoolean("user_loged_in", false));
    }

    /** Facebook's picture server: answers with a 6x6 picture after 2 s. */
    private static HttpServer slowPicture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded once and sent for every request; quality 100 has no effect because PNG is
        // lossless.
        Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the caller reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/picture", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The browser's part: authorises as {@code name}; returns the callback URL. */
    private static String authorise(WebView web, String name) throws Exception {
        // Appends screen_name to the page the dialog last loaded, as a user's choice would. The
        // "&" assumes that URL already has a query string. Redirects are not followed, so the
        // 302's Location, the app's callback URL, can be returned.
        URL url = new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + name);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * The WebView is taken as the first child of the dialog's content view, so the dialog's layout
     * must keep it there.
     */
    private static WebView twitterPage(LoginActivity login) throws Exception {
        login.findViewById(R.id.ivLoginWithTwitter).performClick();
        Host.waitFor("the authorisation page", () -> ShadowDialog.getLatestDialog() != null);
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void twitterUnknownOpensRegistrationThenKnownGoesHome() throws Exception {
        // Eight characters of a random UUID keep each run's Twitter user unknown to the server.
        String name = "rider" + UUID.randomUUID().toString().substring(0, 8);
        LoginActivity login = Host.start(LoginActivity.class);
        WebView web = twitterPage(login);
        // The client must claim the callback URL by returning true; the app then handles the
        // sign-in itself instead of loading the URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorise(web, name)));
        Host.waitFor("registration to open", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("user_name"));
        assertEquals("twitter", next.getStringExtra("auth_provider"));
        // The id that sign-in left in prefs must be all digits (the assertion message shows the
        // value if not) and must match the one passed to registration.
        String authId = Host.prefs().getString("auth_id", "");
        assertTrue(authId, authId.matches("\\d+"));
        assertEquals(authId, next.getStringExtra("auth_id"));

        register("twitter", authId);
        assertEquals(NewHomeActivity.class.getName(), signInWith(R.id.ivLoginWithTwitter).getComponent().getClassName());
        assertEquals("Known", Host.prefs().getString("username", ""));
    }

    @Test
    public void twitterDeniedShowsErrorAndOpensNothing() throws Exception {
        LoginActivity login = Host.start(LoginActivity.class);
        WebView web = twitterPage(login);
        // A callback carrying denied= stands for the user refusing. The client must still claim
        // it, then show the toast and start nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "twitterapp://connect?denied=x"));
        Host.idle();
        assertEquals("Twitter authorisation was cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
