/*
 * Runs as a started, sticky background service that repeats a tick roughly every ten seconds. Each
 * tick reads the last stored coordinates from preferences and, when both are present and a
 * connection is available, posts them with device, vehicle, user and speed details to the
 * detectLocation endpoint. onCreate starts a self-reposting Runnable on a Handler, and onDestroy
 * removes it, which ends the loop. Each post runs in an UpdateDataOnServer task. The task first
 * saves the sent coordinates as the "previous" pair. It then makes the request off the main
 * thread. Finally, for car or taxi users with the shield active, it turns server messages into
 * visual and/or acoustic alerts according to the user's settings. State between ticks passes
 * through the shared preference file.
 */
package com.zenlemex.app.background.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.URLS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsService extends Service implements PreferenceManager {
    private final String TAG = "GPS Service";
    /**
     * Filled once in onCreate from DEVICE_ID; it stays "" if no registration id has been stored
     * yet.
     */
    private String deviceId = "";
    private Handler handler;
    private Runnable runnable;
    /**
     * Written only by getCurrentLocation from the stored strings before each post.
     */
    private double Latitude;
    private double Longitude;

    public GpsService() {
    }

    @Override
    public SharedPreferences getPreferences() {
        // This is the same file name GCMIntentService uses, so the registration id it stores is
        // visible here.
        return getSharedPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.SHARED_PREFERENCE_TITLE, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences.Editor editPreferences() {
        return getPreferences().edit();
    }

    @Override
    public void storeStringValueInPreferences(String key, String value) {
        editPreferences().putString(key, value).commit();
    }

    @Override
    public String getStringValueFromPreferences(String key) {
        return getPreferences().getString(key, "");
    }

    @Override
    public void storeBooleanValueInPreferences(String key, boolean value) {
        editPreferences().putBoolean(key, value).commit();
    }

    @Override
    public boolean getBooleanValueFromPreferences(String key) {
        return getPreferences().getBoolean(key, false);
    }

    @Override
    public void storeFloatValueInPreferences(String key, float value) {
        editPreferences().putFloat(key, value).commit();
    }

    @Override
    public float getFloatValueFromPreferences(String key) {
        return getPreferences().getFloat(key, 0.0f);
    }

    @Override
    public void storeIntegerValueInPreferences(String key, int value) {
        editPreferences().putInt(key, value).commit();
    }

    @Override
    public int getIntegerValueFromPreferences(String key) {
        return getPreferences().getInt(key, 0);
    }

    /**
     * Carries one request body through the AsyncTask stages: onPreExecute on the main thread,
     * doInBackground for the network call, then onPostExecute back on the main thread for the
     * alerts.
     */
    private class UpdateDataOnServer extends AsyncTask<String, String, String> {

        private JSONObject jPostObject;
        private JSONObject response;
        private String status="";

        public UpdateDataOnServer(JSONObject jObject) {
            jPostObject = jObject;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The previous pair is overwritten before the request is sent, so the next tick's
            // prev_latitude and prev_longitude are this tick's values even if the POST fails.
            try {
                storeStringValueInPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LATITUDE, jPostObject.getString("latitude"));
                storeStringValueInPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LONGITUDE, jPostObject.getString("longitude"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                //Setup Post Request
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // The whole JSON object goes out as the single form field "data".
                params.add(new BasicNameValuePair("data", jPostObject.toString()));

                response = WebAPIRequest.makeJsonObjHttpRequest(URLS.EIGHT_DIRECTION_URL, "POST", params);
                status = response.getString("status");

            } catch (Exception e) {
                // A failed request is only logged, and onPostExecute still runs with whatever
                // response holds.
                UTILS.Log_e(TAG, e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            // current activated vehicle or not
            String now = getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.NOW_ACTIVATED_VEHICLE);
            // Alerts are considered only when the stored vehicle exactly equals KEY_CAR or
            // KEY_TAXI; bicycle and motorcycle users get none.
            if(now.equals(PARAMETERS.VALUES.KEY_CAR) || now.equals(PARAMETERS.VALUES.KEY_TAXI)) {
                // after response, checking whether json keyword Message is
                // exist or not
                try {
                    // getJSONArray throws when "Message" is absent or not an array; the catch
                    // below then ends processing with no alerts.
                    JSONArray jMessageArray = response.getJSONArray("Message");

                    if(jMessageArray.length() > 0) {
                        // random id for the acoustic notification
                        Random r = new Random();
                        // One random id is drawn per response and shared by every acoustic
                        // notification raised for it.
                        int ran = r.nextInt();

                        // is acoustic alert active
                        // is visual alert active
                        final boolean isAcoustic = getBooleanValueFromPreferences(PARAMETERS.SETTING_KEYS.ACOUSTIC);
                        final boolean isVisual = getBooleanValueFromPreferences(PARAMETERS.SETTING_KEYS.VISUAL);

                        //show visual alert
                        if (isVisual) {
                            // Each non-empty message becomes its own dialog, in array order.
                            for (int i = 0; i < jMessageArray.length(); i++) {
                                String message = jMessageArray.getJSONObject(i).getString("message");

                                if(!message.equals("")) {
                                    // if spanish language then translate the message here
                                    if(Locale.getDefault().getLanguage().equals("es")) {
                                        // Translation matches the exact English text, including
                                        // the trailing space; any other message is shown as
                                        // received.
                                        if(message.equals("Careful, there is a Bicycle approaching you ")) {
                                            message = "Cuidado, se acerca una bicicleta";
                                        } else if(message.equals("Careful, there is a Motorcycle approaching you ")) {
                                            message = "Cuidado, se acerca una moto";
                                        }
                                    }

                                    // The shield flag is re-read for each message, so the dialog
                                    // and the acoustic alert both depend on it.
                                    final boolean isShieldActivate = getBooleanValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.IS_SHIELD_ACTIVATE);
                                    if(isShieldActivate) {
                                        UTILS.Log_e(TAG, message);
                                        UTILS.showNotificationDialog(getApplicationContext(), message);
                                    }
                                }
                            }
                        }

                        // show accoustic alert for each message
                        if (isAcoustic) {
                            // This loop is independent of the visual one, so with both settings
                            // on, each message yields a dialog and an acoustic notification.
                            for (int i = 0; i < jMessageArray.length(); i++) {
                                String message = jMessageArray.getJSONObject(i).getString("message");
                                UTILS.Log_e(TAG, message);
                                if (!message.equals("")) {
                                    final boolean isShieldActivate = getBooleanValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.IS_SHIELD_ACTIVATE);
                                    if(isShieldActivate) {
                                        UTILS.generateNotificationAcousticForEightDirection(getApplicationContext(), message, ran);
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception inside either loop skips all later messages of that response.
                    UTILS.Log_e(TAG, ex.toString());
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get device id
        deviceId = getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.DEVICE_ID);

        // Created in onCreate, the Handler uses the main thread's looper, so every tick runs on
        // the main thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                getCurrentLocation();
                // Reposting after the work gives about 10000 ms from the end of one tick to the
                // start of the next; the first tick runs immediately via post().
                handler.postDelayed(runnable, 10000);
            }
        };
        handler.post(runnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used, and recreation re-runs onCreate and restarts the loop.
        return START_STICKY;
    }

    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if(handler != null) {
            // Removing the pending Runnable stops the loop; otherwise it would keep rescheduling
            // itself after the service is gone.
            handler.removeCallbacks(runnable);
        }

        super.onDestroy();
    }

    private void getCurrentLocation() {
        String lat = getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_CURRENT_LATITUDE);
        String lon = getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_CURRENT_LONGITUDE);

        // If either coordinate has never been stored, the tick does nothing and waits for the next
        // one.
        if (!lat.equals("") && !lon.equals("")) {

            Latitude = Double.valueOf(lat);
            Longitude = Double.valueOf(lon);
            // Without a connection the coordinates are parsed but nothing is sent and the previous
            // pair is not updated.
            boolean internet = UTILS.isInternetAvailable(getApplicationContext());

            // update data on server
            try {
                if (internet) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
                    jObj.put("device_token", deviceId);
                    // On the first post no previous pair exists, so prev equals current, e.g.
                    // stored "40.1" gives prev_latitude "40.1".
                    if(!getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LATITUDE).equals("")) {
                        jObj.put("prev_latitude", getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LATITUDE));
                    } else {
                        jObj.put("prev_latitude", ""+Latitude);
                    }
                    if(!getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LONGITUDE).equals("")) {
                        jObj.put("prev_longitude", getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_PREVIOUS_LONGITUDE));
                    } else {
                        jObj.put("prev_longitude", ""+Longitude);
                    }
                    String now = getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.NOW_ACTIVATED_VEHICLE);
                    // Coordinates are sent as strings through Double.toString, so a stored "40.10"
                    // goes out as "40.1".
                    jObj.put("latitude", ""+Latitude);
                    jObj.put("longitude", ""+Longitude);
                    jObj.put("vehicle_category", now);
                    jObj.put("type", "active");
                    jObj.put("user_id", getStringValueFromPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_USER_ID));
                    jObj.put("range", "50");
                    // The speed is the shared static string in CONSTANCES, "0" until it is
                    // updated.
                    jObj.put("speed", CONSTANCES.currentSpeed);
                    // A new task is created for every tick, because an AsyncTask instance can
                    // execute only once.
                    new UpdateDataOnServer(jObj).execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
