/*
 * Shared helpers for logging, toasts, connectivity checks, e-mail validation, the soft keyboard,
 * view visibility and the app's warning notifications. Both notification methods start from the
 * private builder, which sets the app name as title, the message as text and auto-cancel on tap.
 * They then post through one NotificationManager call, so a notification posted under an id that
 * is already showing replaces it.
 */
package com.zenlemex.app.constances;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.calnora.app.R;
import com.zenlemex.app2.NotificationYesButtonListener;

/**
 * Small helpers shared by the screens and services.
 */
public class UTILS {

    /**
     * Id of the warning notification; NotificationYesButtonListener cancels this id.
     */
    public static final int WARNING_NOTIFICATION_ID = 1;

    public static void Log_e(String tag, String message) {
        // Joining with "" makes a null message print as "null" instead of passing null to Log.e.
        Log.e(tag, "" + message);
    }

    public static void DisplayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network this returns false; a network that exists but is not connected
        // also returns false.
        return info != null && info.isConnected();
    }

    public static void showNetworkAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.internet_not_available))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The whole string must match; an empty string fails, and a null email throws inside matcher.
     */
    public static boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide from, so nothing happens.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * The context is unused; every call sets the plain sans-serif face whatever the view had.
     */
    public static void SetTypeFace(Context context, TextView textView) {
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * expand and collapse only switch between VISIBLE and GONE, with no animation; GONE also gives
     * up the view's layout space.
     */
    public static void expand(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Posts the warning as notification WARNING_NOTIFICATION_ID with a "Yes" action that
     * NotificationYesButtonListener receives.
     */
    public static void showNotificationDialog(Context context, String message) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every warning reuse one PendingIntent to
        // the same receiver; the intent carries no extras.
        PendingIntent yes = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationYesButtonListener.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The action has no icon (0), and its label comes from R.string.yes.
        notify(context, WARNING_NOTIFICATION_ID, builder(context, message)
                .addAction(0, context.getString(R.string.yes), yes)
                .build());
    }

    /**
     * Posts the warning with the default notification sound under the given id.
     */
    public static void generateNotificationAcousticForEightDirection(Context context, String message, int id) {
        // Here the caller picks the id, so warnings with different ids stay side by side, while
        // equal ids replace each other.
        notify(context, id, builder(context, message).setDefaults(Notification.DEFAULT_SOUND).build());
    }

    private static NotificationCompat.Builder builder(Context context, String message) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
