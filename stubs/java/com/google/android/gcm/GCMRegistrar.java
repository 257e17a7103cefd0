/*
 * Stand-in for the GCM client library (Google's push service can't be had here): registers the
 * device by handing out a registration id of its own, kept in the app's SharedPreferences file
 * "gcm_standin" so that the same device keeps the same id.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers the device for push messages.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "gcm_standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /**
     * Registers the device: the kept registration id, or a new one ("standin-" and a random UUID),
     * is handed to the app's {@code <packageName>.GCMIntentService} as a REGISTRATION intent, which
     * calls its onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        // The id is made and kept on the device here; the library asks Google's servers and gets
        // the id back later.
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = "standin-" + UUID.randomUUID();
            setRegistrationId(context, registrationId);
        }
        String packageName = context.getPackageName();
        context.startService(
                new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                        .setClassName(packageName, GCMConstants.serviceClassName(packageName))
                        .putExtra(GCMConstants.EXTRA_REGISTRATION_ID, registrationId));
    }

    /** The device's registration id, or "" when it is not registered. */
    public static String getRegistrationId(Context context) {
        // Unlike the library, this does not check the app version before returning a kept id.
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    static void clearRegistrationId(Context context) {
        preferences(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
