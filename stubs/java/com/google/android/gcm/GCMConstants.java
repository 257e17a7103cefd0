/*
 * Stand-in for the GCM client library (Google's push service can't be had here): the intent
 * actions and extras that the registrar, the receiver and the service pass between them.
 */
package com.google.android.gcm;

/**
 * Names shared by {@link GCMRegistrar}, {@link GCMBroadcastReceiver} and
 * {@link GCMBaseIntentService}.
 */
final class GCMConstants {

    /** Action of a registration result (extras: registration_id, unregistered or error). */
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK =
            "com.google.android.c2dm.intent.REGISTRATION";

    /** Action of a pushed message (its extras are the message's data, e.g. "message"). */
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private GCMConstants() {
    }

    /** The app's GCM service: {@code <packageName>.GCMIntentService}. */
    static String serviceClassName(String packageName) {
        return packageName + ".GCMIntentService";
    }
}
