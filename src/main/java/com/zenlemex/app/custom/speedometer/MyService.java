/*
 * Runs a polling loop, every 30 seconds on the main thread, that decides from the current speed
 * whether the shield should be switched on or off, keeping its counters and flags in one
 * shared-preferences file. Each pass compares CONSTANCES.currentSpeed with a stored threshold and
 * updates two counters of slow passes. It then acts in one of several ways. It can tell the
 * running UI through a local broadcast, bring NewHomeActivity to the front, show a system-level
 * vehicle picker, or report the deactivation to the server. State is shared with the rest of the
 * app through those preferences and through static fields of CONSTANCES, HomeFragment and
 * NewHomeActivity.
 */
package com.zenlemex.app.custom.speedometer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.zenlemex.app2.HomeFragment;
import com.zenlemex.app2.NewHomeActivity;
import com.calnora.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service implements PreferenceManager{

    private final String TAG = "MyService";
    /**
     * Milliseconds a picker dialog stays up before dismissAlertRunnable closes it. It is also how
     * long the wake lock and the disabled keyguard are held on the path that starts
     * NewHomeActivity directly.
     */
    private int dismissActivationDialogTime = 10000;
    private LocalBroadcastManager broadcaster;
    private Handler handler;
    private Runnable runnable;
    /**
     * Number of slow passes before the shield is switched off. The deactivate counter restarts at
     * 0 after a fast pass and grows by one per slow pass, so it reaches 8 on the eighth slow pass
     * in a row: with runTime at 30000 ms, that is 210 s after the first one.
     */
    private final int totalNoOfCount = 8;
    /**
     * Milliseconds between the end of one pass and the start of the next.
     */
    private final int runTime = 30000;
    /**
     * Holds whichever picker dialog was created last by either display method;
     * dismissAlertRunnable closes whatever this refers to when it fires.
     */
    private AlertDialog alert;

    public MyService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // A Handler built with no looper binds to the current thread's looper, and onCreate runs
        // on the main thread, so every pass, every delayed release and every dialog below runs on
        // the main thread.
        handler = new Handler();

        // One polling pass. It reads and writes the counters in preferences, chooses an activation
        // or deactivation route, and reposts itself at the end.
        runnable = new Runnable() {
            @Override
            @SuppressLint("Wakelock")
            public void run() {
                try {

                    // Example: after eight slow passes on_desk_counter is 8; if NewHomeActivity is
                    // not running, the next pass sets the speed to "0", on_desk_counter to 0 and
                    // deactivate_counter to 8, and the slow branch below then makes them 1 and 9.
                    final int on_desk_counter = getIntegerValueFromPreferences("on_desk_counter");

                    if (on_desk_counter == totalNoOfCount && !NewHomeActivity.isRunning) {
                        // Overwriting the shared speed with "0" means an old reading no longer
                        // counts as motion until something sets a new speed.
                        CONSTANCES.currentSpeed = "0";
                        storeIntegerValueInPreferences("on_desk_counter", 0);
                        storeIntegerValueInPreferences("deactivate_counter", totalNoOfCount);
                    }

                    if (NewHomeActivity.mPositioning == null) {
                        // Creates the shared positioning object with the application context when
                        // none exists yet, so later passes find it and reuse it.
                        NewHomeActivity.mPositioning = new Positioning(getApplicationContext(), 0);
                    }

                    // With an empty speed the whole decision block is skipped, but the pass still
                    // reaches the repost below, so polling goes on.
                    if (!CONSTANCES.currentSpeed.trim().equals("") && CONSTANCES.currentSpeed.trim().length() > 0) {
                        float s_speed = 0;
                            try {
                                // An unparsable speed becomes 0, which counts as a slow pass
                                // whenever the threshold is zero or more.
                                s_speed = Float.valueOf(CONSTANCES.currentSpeed);
                            } catch (NumberFormatException e) {
                                s_speed = 0;
                            } catch (Exception e) {
                                s_speed = 0;
                            }

                        final String min_speed = getStringValueFromPreferences("min_speed_to_activate_shield");
                        // A missing key reads as "", which Float.valueOf rejects; that exception
                        // goes to the outer catch, which skips the repost, so no further pass is
                        // posted.
                        float minspeed = Float.valueOf(min_speed);

                        // Example with threshold "10": speed "12.5" resets both counters and marks
                        // the state active; speed "4" adds one to each counter and marks it
                        // inactive.
                        if (s_speed > minspeed) {
                            storeIntegerValueInPreferences("on_desk_counter",0);
                            storeIntegerValueInPreferences("deactivate_counter",0);
                            storeBooleanValueInPreferences("is_state_activate",true);

                        } else {
                            // The counter is read again rather than reusing the value above,
                            // because the first block of this pass may already have reset it to 0.
                            int i = getIntegerValueFromPreferences("on_desk_counter");
                            i++;
                            storeIntegerValueInPreferences("on_desk_counter",i);

                            int j = getIntegerValueFromPreferences("deactivate_counter");
                            j++;
                            storeIntegerValueInPreferences("deactivate_counter",j);
                            storeBooleanValueInPreferences("is_state_activate",false);
                        }

                        // These flags are read once here; the nested checks below use this
                        // snapshot, except where is_shield_activate is read again just before a
                        // dialog.
                        boolean is_shield_activate = getBooleanValueFromPreferences("is_shield_activate");
                        boolean is_state_activate = getBooleanValueFromPreferences("is_state_activate");
                        boolean is_app_on = getBooleanValueFromPreferences("is_app_is_on");
                        boolean setting_automatic_activation = getBooleanValueFromPreferences("setting_automatic_activation");
                        boolean setting_remember_last_shield = getBooleanValueFromPreferences("setting_remember_last_shield");

                        // Nothing else happens unless automatic activation is enabled. An inactive
                        // shield with a fast state takes the activation route; an active shield
                        // takes the deactivation route.
                        if (setting_automatic_activation) {
                            if (!is_shield_activate) {
                                if (is_state_activate) {
                                    // When is_app_is_on is set, the app's own UI is asked to act;
                                    // otherwise the user is reached over the lock screen.
                                    if (is_app_on) {
                                        // Marks the coming activation as automatic; a choice in
                                        // the lock-screen picker clears it again.
                                        storeBooleanValueInPreferences("is_automatic_activation",true);
                                        if (setting_remember_last_shield) {
                                            String now_which_vehicle = getStringValueFromPreferences("now_which_vehicle");
                                            // A remembered vehicle activates the shield at once
                                            // without asking; with none stored, a picker is
                                            // offered instead.
                                            if (!now_which_vehicle.equals("")) {
                                                storeBooleanValueInPreferences("shield_status",true);
                                                sendResult("please_activate_shield");
                                            } else {
                                                final boolean is_on_screen_dialog_opened = getBooleanValueFromPreferences("is_on_screen_dialog_opened");
                                                // The opened flag keeps a second picker from
                                                // stacking on one already shown by an earlier pass,
                                                // and nothing is offered until
                                                // CONSTANCES.isWebServiceCallDone is true.
                                                if (!is_on_screen_dialog_opened && CONSTANCES.isWebServiceCallDone) {
                                                    final boolean is_shield_activate1 = getBooleanValueFromPreferences("is_shield_activate");
                                                    if (!is_shield_activate1) {
                                                        DisplaySelectionAlertDialog();
                                                    }
                                                }
                                            }
                                        } else {
                                            // Without the remember setting the user is always
                                            // asked, under the same guards as above.
                                            final boolean is_on_screen_dialog_opened = getBooleanValueFromPreferences("is_on_screen_dialog_opened");
                                            if (!is_on_screen_dialog_opened && CONSTANCES.isWebServiceCallDone) {
                                                final boolean is_shield_activate1 = getBooleanValueFromPreferences("is_shield_activate");
                                                if (!is_shield_activate1) {
                                                    DisplaySelectionAlertDialog();
                                                }
                                            }
                                        }
                                    } else {
                                        // The app is not on, so activation has to reach the user
                                        // outside it.
                                        storeBooleanValueInPreferences("is_automatic_activation",true);
                                        if (setting_remember_last_shield) {
                                            String now_which_vehicle = getStringValueFromPreferences("now_which_vehicle");
                                            if (!now_which_vehicle.equals("")) {
                                                // The keyguard is disabled and a wake lock that
                                                // turns the screen on is taken so the activity can
                                                // come to the front on a locked, dark device; both
                                                // are given back after dismissActivationDialogTime.
                                                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                                                final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
                                                kl.disableKeyguard();

                                                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                                                final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
                                                wakeLock.acquire();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        kl.reenableKeyguard();
                                                        wakeLock.release();
                                                    }
                                                }, dismissActivationDialogTime);
                                                // shield_status is set before the activity starts.
                                                storeBooleanValueInPreferences("shield_status",true);

                                                Intent in = new Intent(getApplicationContext(), NewHomeActivity.class);
                                                // FLAG_ACTIVITY_NEW_TASK is needed to start an
                                                // activity from a non-activity context; SINGLE_TOP
                                                // reuses an instance already on top instead of
                                                // stacking a new one.
                                                in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                in.putExtra("from_custom_notification", true);
                                                getApplicationContext().startActivity(in);
                                            } else {
                                                // The lock-screen picker has its own opened flag,
                                                // separate from the on-screen one, with the same
                                                // guards.
                                                final boolean is_lock_screen_dialog_opened = getBooleanValueFromPreferences("is_lock_screen_dialog_opened");
                                                if (!is_lock_screen_dialog_opened && CONSTANCES.isWebServiceCallDone) {
                                                    final boolean is_shield_activate1 = getBooleanValueFromPreferences("is_shield_activate");
                                                    if (!is_shield_activate1) {
                                                        DisplayLockScreenDialog();
                                                    }
                                                }
                                            }
                                        } else {
                                            final boolean is_lock_screen_dialog_opened = getBooleanValueFromPreferences("is_lock_screen_dialog_opened");
                                            if (!is_lock_screen_dialog_opened && CONSTANCES.isWebServiceCallDone) {
                                                final boolean is_shield_activate1 = getBooleanValueFromPreferences("is_shield_activate");
                                                if (!is_shield_activate1) {
                                                    DisplayLockScreenDialog();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                final int deactivate_counter = getIntegerValueFromPreferences("deactivate_counter");
                                // Deactivation needs both a full count of slow passes and a slow
                                // current state. Example: the shield is on and eight slow passes
                                // follow: deactivate_counter reaches 8 on the eighth, so that pass
                                // switches off.
                                if (deactivate_counter >= totalNoOfCount && !is_state_activate) {

                                    // shield_status is cleared before either route below.
                                    storeBooleanValueInPreferences("shield_status",false);

                                    if (is_app_on) {
                                        // Counters restart here because the running UI is asked to
                                        // do the deactivation itself.
                                        storeIntegerValueInPreferences("on_desk_counter",0);
                                        storeIntegerValueInPreferences("deactivate_counter",0);

                                        sendResult("please_deactivate_all_shield");

                                    } else {
                                        // The server is told only when a network is available and
                                        // a vehicle is recorded. The counters are not reset on
                                        // this route, so every later pass that still meets the
                                        // condition sends the request again until the server
                                        // replies with status "1".
                                        if (UTILS.isInternetAvailable(getApplicationContext())) {
                                            final String current_activated_vehicle = getStringValueFromPreferences("current_activated_vehicle");
                                            if (!current_activated_vehicle.equals("")) {
                                                storeBooleanValueInPreferences("is_automatic_activation",true);
                                                final String deviceId = getStringValueFromPreferences("device_id");
                                                // The request body carries the device token, the
                                                // last coordinates from HomeFragment as strings, the
                                                // vehicle and the fixed type and range values.
                                                JSONObject jObj = new JSONObject();
                                                try {
                                                    final String now_which_vehicle = getStringValueFromPreferences("now_which_vehicle");
                                                    jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
                                                    jObj.put("device_token", deviceId);
                                                    jObj.put("lattitude", "" + HomeFragment.Latitude);
                                                    jObj.put("longitude", "" + HomeFragment.Longitude);
                                                    jObj.put("vehicle_category", now_which_vehicle);
                                                    jObj.put("type", "inactive");
                                                    jObj.put("range", "50");
                                                    new ChangeStateOnServer(jObj).execute();

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The repost sits at the end of the try block, so a pass that throws posts no
                    // further pass.
                    handler.postDelayed(runnable, runTime);
                } catch ( Exception e ) {
                    // Failures are only logged; no pass is retried.
                    UTILS.Log_e(TAG, e.toString());
                }
            }
        };

        // The first pass is queued rather than run inline, so it runs after onCreate has returned.
        handler.post(runnable);
    }

    @Override
    public void onDestroy() {
        // Stops the polling, so a stopped or recreated service leaves no loop behind.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after killing it, and onCreate then
        // starts the loop again. The intent, which may be null on such a restart, is not used.
        return START_STICKY;
    }

    /**
     * Saving Key Value Pair or Shared Preferences*
     */

    @Override
    public SharedPreferences getPreferences() {
        // Each accessor below goes through this one private preferences file, so this service and
        // any other user of the same file share the same counters and flags.
        return getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences.Editor editPreferences() {
        return getPreferences().edit();
    }

    @Override
    public void storeStringValueInPreferences(String key, String value) {
        // commit() writes synchronously. Called from a pass, it briefly blocks the main thread,
        // and a single pass makes several such writes.
        editPreferences().putString(key, value).commit();
    }

    @Override
    public String getStringValueFromPreferences(String key) {
        // A missing key reads as "", which the checks above treat as no vehicle recorded.
        return getPreferences().getString(key, "");
    }

    @Override
    public void storeBooleanValueInPreferences(String key, boolean value) {
        editPreferences().putBoolean(key, value).commit();
    }

    @Override
    public boolean getBooleanValueFromPreferences(String key) {
        // A missing flag reads as false, so, for example, automatic activation stays off until the
        // setting has been stored.
        return getPreferences().getBoolean(key, false);
    }

    @Override
    public void storeIntegerValueInPreferences(String key, int value) {
        editPreferences().putInt(key, value).commit();
    }

    @Override
    public int getIntegerValueFromPreferences(String key) {
        // A missing counter reads as 0, so on a fresh install the first pass starts both counts
        // from zero.
        return getPreferences().getInt(key, 0);
    }

    @Override
    public void storeFloatValueInPreferences(String key, float value) {
        editPreferences().putFloat(key, value).commit();
    }

    @Override
    public float getFloatValueFromPreferences(String key) {
        // A missing key reads as 0f.
        return getPreferences().getFloat(key, 0);
    }

    //send Results
    private void sendResult(String message) {
        UTILS.Log_e(TAG, "sendResult");
        // Sent through LocalBroadcastManager, so only receivers in this process that are
        // registered with it for this action get the message. A null message sends the action with
        // no extra.
        Intent intent = new Intent("com.zenlemex.app.ui.update");
        if (message != null)
            intent.putExtra("com.zenlemex.app.ui.message", message);
        broadcaster.sendBroadcast(intent);
    }


    @SuppressLint("Wakelock")
    private void DisplayLockScreenDialog() {
        UTILS.Log_e(TAG, "LockScreen Dialog");
        if (CONSTANCES.isWebServiceCallDone) {
            final KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            final KeyguardManager.KeyguardLock kl = km.newKeyguardLock("MyKeyguardLock");
            kl.disableKeyguard();

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyWakeLock");
            wakeLock.acquire();

            // Choices are matched by comparing the tapped label with each label string, not by
            // position; if two labels were equal, the first matching branch would win.
            final CharSequence[] items = {getString(R.string.bicycle), getString(R.string.bike), getString(R.string.car), getString(R.string.cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
            builder.setTitle(getString(R.string.select_vehicle_shield));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Each vehicle choice records the vehicle under both keys and clears
                    // is_automatic_activation. It then starts NewHomeActivity with CLEAR_TASK, so
                    // it opens as the only activity in a fresh task.
                    if (items[item].equals(getString(R.string.bicycle))) {
                        dialog.dismiss();
                        storeBooleanValueInPreferences("is_lock_screen_dialog_opened", false);
                        storeStringValueInPreferences("current_activated_vehicle", "Bicycle");
                        storeStringValueInPreferences("now_which_vehicle", "Bicycle");
                        storeBooleanValueInPreferences("is_automatic_activation", false);

                        Intent i = new Intent(getApplicationContext(), NewHomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("from_custom_notification", true);
                        getApplicationContext().startActivity(i);
                    } else if (items[item].equals(getString(R.string.bike))) {
                        dialog.dismiss();
                        storeBooleanValueInPreferences("is_lock_screen_dialog_opened", false);
                        storeStringValueInPreferences("current_activated_vehicle", "Motorcycle");
                        storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
                        storeBooleanValueInPreferences("is_automatic_activation", false);

                        Intent i = new Intent(getApplicationContext(), NewHomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("from_custom_notification", true);
                        getApplicationContext().startActivity(i);
                    } else if (items[item].equals(getString(R.string.car))) {
                        dialog.dismiss();
                        storeStringValueInPreferences("current_activated_vehicle", "Four Wheeled");
                        storeBooleanValueInPreferences("is_lock_screen_dialog_opened", false);
                        storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
                        storeBooleanValueInPreferences("is_automatic_activation", false);

                        Intent i = new Intent(getApplicationContext(), NewHomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("from_custom_notification", true);
                        getApplicationContext().startActivity(i);
                    }else if (items[item].equals(getString(R.string.cancel))) {
                        // Cancel also turns off the automatic activation setting, so the check at
                        // the top of the pass fails on later passes until that setting is stored
                        // again.
                        dialog.dismiss();
                        storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                        storeBooleanValueInPreferences("setting_automatic_activation", false);
                    }
                }
            });
            // Set before showing so the next pass does not open a second dialog. The dismiss and
            // cancel listeners clear it again; dismissing also gives back the keyguard and the
            // wake lock.
            storeBooleanValueInPreferences("is_lock_screen_dialog_opened", true);
            alert = builder.create();
            // With only the application context there is no activity window to attach to, so a
            // system alert window type is used; showing it needs the overlay permission.
            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // These flags let the window show over the lock screen, turn the screen on and keep it
            // on while the picker is up.
            alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            alert.show();
            // The listener is attached after show() but before any tap or timer can dismiss the
            // dialog. It gives back the keyguard and wake lock captured for this very dialog, so
            // each dialog releases its own.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    storeBooleanValueInPreferences("is_lock_screen_dialog_opened", false);
                    kl.reenableKeyguard();
                    wakeLock.release();
                }
            });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, by the back key or a tap outside, also clears the flag, and the
                    // dialog is then dismissed as well.
                    storeBooleanValueInPreferences("is_lock_screen_dialog_opened", false);
                }
            });
            Handler handler = new Handler();
            // After 10000 ms dismissAlertRunnable closes whatever alert refers to then. That is
            // this picker unless another one has been created in the meantime.
            handler.postDelayed(dismissAlertRunnable, dismissActivationDialogTime);
        }
    }

    /**
     * Shared by both pickers; it dismisses the dialog held in the alert field when it runs, not
     * one captured when it was posted.
     */
    Runnable dismissAlertRunnable = new Runnable() {
        @Override
        public void run() {
            if (alert != null)
                alert.dismiss();
        }
    };


    /**
     * Shows the vehicle picker over the running app. It takes no wake lock and adds no lock-screen
     * flags, and a vehicle choice activates the shield through the UI broadcast.
     */
    private void DisplaySelectionAlertDialog() {
        if (CONSTANCES.isWebServiceCallDone) {
            // Shown only while the dashboard is active, whose receiver takes the choice. Otherwise
            // the opened flag stays unset, so the next pass tries again.
            if (CONSTANCES.isHomeFragmentActivated) {

                final CharSequence[] items = {getString(R.string.bicycle), getString(R.string.bike), getString(R.string.car),getString(R.string.cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                builder.setTitle(getString(R.string.select_vehicle_shield));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Each vehicle choice ends the same way as the remembered-vehicle path in
                        // the pass: it stores the vehicle, sets shield_status and broadcasts
                        // please_activate_shield.
                        if (items[item].equals(getString(R.string.bicycle))) {
                            dialog.dismiss();
                            storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                            storeStringValueInPreferences("current_activated_vehicle", "Bicycle");
                            storeStringValueInPreferences("now_which_vehicle", "Bicycle");
                            storeBooleanValueInPreferences("shield_status", true);
                            sendResult("please_activate_shield");
                        } else if (items[item].equals(getString(R.string.bike))) {
                            dialog.dismiss();
                            storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                            storeStringValueInPreferences("current_activated_vehicle", "Motorcycle");
                            storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
                            storeBooleanValueInPreferences("shield_status", true);
                            sendResult("please_activate_shield");
                        } else if (items[item].equals(getString(R.string.car))) {
                            dialog.dismiss();
                            storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                            storeStringValueInPreferences("current_activated_vehicle", "Four Wheeled");
                            storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
                            storeBooleanValueInPreferences("shield_status", true);
                            sendResult("please_activate_shield");
                        }else if (items[item].equals(getString(R.string.cancel))) {
                            dialog.dismiss();
                            storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                            // Cancel turns off automatic activation, as in the lock-screen picker.
                            storeBooleanValueInPreferences("setting_automatic_activation", false);
                        }
                    }
                });
                // Set before showing so the next pass does not open a second picker; the dismiss
                // and cancel listeners clear it.
                storeBooleanValueInPreferences("is_on_screen_dialog_opened", true);
                alert = builder.create();
                // The same system alert window type as the lock-screen picker, for the same
                // reason.
                alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alert.show();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                    }
                });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        storeBooleanValueInPreferences("is_on_screen_dialog_opened", false);
                    }
                });
                final Handler handler = new Handler();
                // Closes the picker through the shared runnable after the same delay.
                handler.postDelayed(dismissAlertRunnable, dismissActivationDialogTime);
            }
        }
    }

    /**
     * Tells the server the shield is now inactive. It shows a progress dialog, posts the request
     * on a worker thread, clears the local shield state on success, and then updates the home
     * screen on the main thread.
     */
    private class ChangeStateOnServer extends AsyncTask<String, Integer, String> {

        /**
         * Written in the background step and read in onPostExecute. It stays "" when no status was
         * received, for example when the request throws.
         */
        private String status = "";
        private JSONObject jPostObject;
        private JSONObject response;
        private ProgressDialog progressDialog;

        public ChangeStateOnServer(JSONObject obj) {
            jPostObject = obj;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // A progress dialog on the application context may fail to show; the exception is
                // swallowed so the request still goes out.
                progressDialog = new ProgressDialog(getApplicationContext());
                progressDialog.setMessage("Deactivating...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The whole JSON body travels as the value of one form parameter named data.
                params.add(new BasicNameValuePair("data", jPostObject.toString()));

                // A blocking call, which is why it runs in doInBackground off the main thread.
                response = WebAPIRequest.makeJsonObjHttpRequest("https://api.example/api/RegistrationNew/detectLocation", "POST", params);

                // getString throws when the reply has no status, or when there is no reply at all;
                // the catch below then leaves status as "".
                status = response.getString("status");
                if (status.equals("1")) {
                    // Only a status of "1" clears the counters, the recorded vehicle and
                    // is_shield_activate, which ends the repeated requests from the pass.
                    storeIntegerValueInPreferences("on_desk_counter",0);
                    storeIntegerValueInPreferences("deactivate_counter",0);

                    storeStringValueInPreferences("current_activated_vehicle","");
                    storeBooleanValueInPreferences("is_shield_activate",false);
                }
            } catch (Exception e) {
                UTILS.Log_e("MyService", e.toString());
            }
            // The result is carried by the status field, not by the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String args) {

            // The progress dialog is closed after 500 ms; onTick does nothing.
            new CountDownTimer(500, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();

            try {
                // Three outcomes: status "1" shows success, any other non-empty status shows
                // failure, and an empty status shows nothing.
                if (!status.equals("")) {
                    if (status.equals("1")) {
                        // Static views of HomeFragment are reset so every vehicle can be picked
                        // again. If any is null, the catch below takes over, and GpsService is not
                        // stopped and no toast is shown.
                        HomeFragment.rlBicycle.setSelected(false);
                        HomeFragment.rlBike.setSelected(false);
                        HomeFragment.rlCar.setSelected(false);
                        HomeFragment.rlTaxi.setSelected(false);
                        HomeFragment.rlBicycle.setEnabled(true);
                        HomeFragment.rlBike.setEnabled(true);
                        HomeFragment.rlCar.setEnabled(true);
                        HomeFragment.rlTaxi.setEnabled(true);
                        // Stops the GPS service once the server has confirmed deactivation.
                        getApplicationContext().stopService(new Intent(getApplicationContext(), GpsService.class));
                        UTILS.DisplayToast(getApplicationContext(), "Shield Deactivated");

                    } else
                        UTILS.DisplayToast(getApplicationContext(), "Deactivation Failed");
                }
            } catch (Exception e) {
                UTILS.Log_e(TAG, e.toString());
            }
        }
    }

}
