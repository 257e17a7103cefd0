/*
 * Stand-in for the Facebook SDK 3 (a sign-in service that can't be had here): the "me" request,
 * answered from the account the session was opened for.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.Map;

/**
 * A request about the signed-in user.
 */
public class Request {

    /** Gets the user, or null and a response with an error. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    /** A request for the user that {@code session} is open for. */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Sends the request; the callback gets the answer on the main thread: the session's user, or
     * null with an error when the session is not open.
     */
    public void executeAsync() {
        Map<String, Object> account = session != null && session.isOpened()
                ? session.getAccount()
                : null;
        final GraphUser user = account != null ? new AccountUser(account) : null;
        final Response response = new Response(user != null ? null : "Session is not open");
        if (callback == null) {
            return;
        }
        Session.postToMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, response);
            }
        });
    }

    /** A user read from an account map. */
    private static final class AccountUser implements GraphUser {

        private final Map<String, Object> account;

        AccountUser(Map<String, Object> account) {
            this.account = account;
        }

        @Override
        public String getId() {
            return stringValue("id");
        }

        @Override
        public String getName() {
            return stringValue("name");
        }

        @Override
        public Map<String, Object> asMap() {
            return account;
        }

        private String stringValue(String key) {
            Object value = account.get(key);
            return value != null ? value.toString() : null;
        }

        @Override
        public String toString() {
            return "GraphUser" + account;
        }
    }
}
