/*
 * Saves the registration id that the GCM client base service hands over after registering. It is
 * stored under DEVICE_ID, where GpsService reads it back as the device token it posts to the
 * server. The remaining methods implement PreferenceManager as typed wrappers over one private
 * SharedPreferences file named SHARED_PREFERENCE_TITLE. Each store method commits synchronously,
 * and each read returns a fixed default ("", false or 0) when the key is absent.
 */
package com.zenlemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService implements PreferenceManager {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {

        UTILS.Log_e("GCMBaseIntentService", "Device registered:" + registrationId);
        // A later registration overwrites the stored id, but GpsService only reads DEVICE_ID in
        // its onCreate, so a running service keeps the id it started with.
        storeStringValueInPreferences(PARAMETERS.SHARED_PREFERENCE_KEYS.DEVICE_ID, registrationId);

    }

    /**
     * Method called on device unregistered
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

    /**
     * Method called on Receiving a new message from GCM server
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
    }

    /**
     * Method called on Error
     */
    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * Method called on Recoverable Error
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Keeps the base class decision on whether the error is retried.
        return super.onRecoverableError(context, errorId);
    }

    @Override
    public SharedPreferences getPreferences() {
        // The application context and the shared title make this the same file that GpsService
        // opens under the same name.
        return getApplicationContext().getSharedPreferences(
                PARAMETERS.SHARED_PREFERENCE_KEYS.SHARED_PREFERENCE_TITLE, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences.Editor editPreferences() {
        // Each call returns a fresh Editor, and nothing is saved until the caller commits it.
        return getPreferences().edit();
    }

    @Override
    public void storeStringValueInPreferences(String key, String value) {
        // commit() writes on the calling thread and returns a success flag, which is discarded
        // here.
        editPreferences().putString(key, value).commit();
    }

    @Override
    public String getStringValueFromPreferences(String key) {
        // An absent key reads as an empty string, which GpsService treats as "not set".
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
    public void storeIntegerValueInPreferences(String key, int value) {
        editPreferences().putInt(key, value).commit();
    }

    @Override
    public int getIntegerValueFromPreferences(String key) {
        return getPreferences().getInt(key, 0);
    }

    @Override
    public void storeFloatValueInPreferences(String key, float value) {
        editPreferences().putFloat(key, value).commit();
    }

    @Override
    public float getFloatValueFromPreferences(String key) {
        return getPreferences().getFloat(key, 0);
    }
}
