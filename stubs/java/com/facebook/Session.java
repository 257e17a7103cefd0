/*
 * Stand-in for the Facebook SDK 3 (a sign-in service that can't be had here): a sign-in session.
 * Nobody is signed in unless a test says who is, with setStandInAccount; opening a session then
 * succeeds for that account, and otherwise fails.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sign-in session. Its callback is told, on the main thread, when the session opens, fails to
 * open, or is closed.
 */
public class Session {

    /** Told of the session's state changes. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static Map<String, Object> standInAccount;

    private final StatusCallback callback;
    private SessionState state = SessionState.CREATED;
    private Map<String, Object> account;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Test hook of the stand-in: sets the account that is signed in on the device, as a map with
     * the keys "id", "name", "email" and "gender"; null means nobody. Sessions opened afterwards
     * sign in with it (sessions already open keep their account). It stays set until changed.
     */
    public static void setStandInAccount(Map<String, Object> account) {
        standInAccount = account == null
                ? null
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(account));
    }

    /**
     * Makes a new session, makes it the active one and opens it: once the main looper runs, the
     * callback gets OPENED when an account is signed in, else CLOSED_LOGIN_FAILED with an
     * exception. Without {@code allowLoginUI} a session is only opened when an account is signed
     * in already; otherwise null is returned and the active session is left as it is.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            StatusCallback callback) {
        // The account comes from the test's setting, not from a cached token or a login screen as
        // in the SDK.
        Map<String, Object> signedIn = standInAccount;
        if (!allowLoginUI && signedIn == null) {
            return null;
        }
        Session session = new Session(callback);
        setActiveSession(session);
        session.open(signedIn);
        return session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Takes an activity result meant for this session's login screen. The stand-in shows no login
     * screen, so no result is its own: returns false.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode,
            Intent data) {
        // Always false here; the SDK completes a pending login from the result and returns true
        // when the result was the session's.
        return false;
    }

    /** Closes the session (state CLOSED) and forgets its account. */
    public void closeAndClearTokenInformation() {
        if (state == SessionState.CLOSED) {
            return;
        }
        account = null;
        state = SessionState.CLOSED;
        if (callback != null) {
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, SessionState.CLOSED, null);
                }
            });
        }
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    /** The account this session is open for, or null when it isn't open. */
    Map<String, Object> getAccount() {
        return account;
    }

    private void open(final Map<String, Object> signedIn) {
        state = SessionState.OPENING;
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (state != SessionState.OPENING) {
                    return; // closed before it could open
                }
                Exception exception = null;
                if (signedIn != null) {
                    account = signedIn;
                    state = SessionState.OPENED;
                } else {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    exception = new Exception("Log in failed: nobody is signed in");
                }
                if (callback != null) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
