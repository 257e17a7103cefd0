/*
 * Runs the OAuth sign-in with twitter4j. authorize fetches a request token off the main thread,
 * showDialog loads the authorisation URL in a WebView dialog and watches for the callback, and
 * processVerifier exchanges the verifier for an access token in the background and stores it.
 * mRequestToken carries state between these steps, and results reach the caller only through
 * mListener, so setListener must come before authorize.
 */
package com.zenlemex.app.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in through OAuth (twitter4j). authorize() shows Twitter's authorisation page in a
 * dialog and catches the callback; the token, the screen name and the user id (as "auth_id") are
 * kept in the app's preferences.
 */
public class TwitterApp {

    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);
    }

    /**
     * Passed with the request-token call; the WebView stops at any URL starting with it.
     */
    public static final String CALLBACK_URL = "twitterapp://connect";
    private static final String KEY_TOKEN = "twitter_access_token";
    private static final String KEY_TOKEN_SECRET = "twitter_access_token_secret";
    private static final String KEY_SCREEN_NAME = "twitter_screen_name";

    private final String TAG = "TwitterApp";
    private final Context mContext;
    private final Twitter mTwitter;
    private final SharedPreferences mPreferences;
    private RequestToken mRequestToken;
    private TwDialogListener mListener;

    public TwitterApp(Context context, String consumerKey, String consumerSecret) {
        mContext = context;
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
        mPreferences = context.getSharedPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.SHARED_PREFERENCE_TITLE,
                Context.MODE_PRIVATE);
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    public boolean hasAccessToken() {
        // A missing key reads as "", so only a stored, non-empty token counts.
        return !mPreferences.getString(KEY_TOKEN, "").equals("");
    }

    public String getUsername() {
        return mPreferences.getString(KEY_SCREEN_NAME, "");
    }

    public void resetAccessToken() {
        // Only the three Twitter keys are removed; the auth_id written by processVerifier stays.
        mPreferences.edit().remove(KEY_TOKEN).remove(KEY_TOKEN_SECRET).remove(KEY_SCREEN_NAME).commit();
    }

    /**
     * Asks for a request token, then shows the authorisation page.
     */
    public void authorize() {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // Written on the background thread and read in onPostExecute on the main
                    // thread after this returns.
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error != null) {
                    // Failures are logged and passed on as the exception's message, which may be
                    // null.
                    onError(error);
                } else {
                    showDialog(mRequestToken.getAuthorizationURL());
                }
            }
        }.execute();
    }

    private void showDialog(String url) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(mContext);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Ordinary pages keep loading in the WebView; only the callback is handled here,
                // and returning true stops it from loading.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // The dialog closes whether or not the exchange later succeeds.
                dialog.dismiss();
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // A callback without oauth_verifier is reported as cancelled, and no token
                // exchange happens.
                if (verifier == null) {
                    mListener.onError("Twitter authorisation was cancelled");
                } else {
                    processVerifier(verifier);
                }
                return true;
            }
        });
        webView.loadUrl(url);
        dialog.setContentView(webView);
        dialog.show();
    }

    private void processVerifier(final String verifier) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // The exchange is a network call, so it stays off the main thread; it uses the
                    // mRequestToken set by authorize.
                    AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    // All four values go in one commit, so a stored token always has its screen
                    // name and user id beside it; the user id is stored as decimal text.
                    mPreferences.edit()
                            .putString(KEY_TOKEN, token.getToken())
                            .putString(KEY_TOKEN_SECRET, token.getTokenSecret())
                            .putString(KEY_SCREEN_NAME, token.getScreenName())
                            .putString(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_AUTH_ID, "" + token.getUserId())
                            .commit();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error != null) {
                    onError(error);
                } else {
                    // Reads the screen name just stored back from preferences.
                    mListener.onComplete(getUsername());
                }
            }
        }.execute();
    }

    private void onError(Exception error) {
        UTILS.Log_e(TAG, error.toString());
        mListener.onError(error.getMessage());
    }
}
