/*
 * Stand-in for the GCM client library (Google's push service can't be had here): the base of
 * the app's GCMIntentService. It turns GCM's REGISTRATION and RECEIVE intents into calls of
 * onRegistered, onUnregistered, onError and onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

/**
 * Base of the app's {@code <packageName>.GCMIntentService}; each intent is handled on the
 * IntentService's worker thread.
 */
public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    /** The device was registered; {@code registrationId} is the id the server pushes to. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** The device was unregistered; {@code registrationId} is the id it had, "" if none. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** A message was pushed; its data are the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Registration failed with an error that won't go away by retrying. */
    protected abstract void onError(Context context, String errorId);

    /** Registration failed with an error that may go away; return true to let it be retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Unlike the GCM library, no wake lock is held and no deleted-messages notice is handled.
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            handleRegistration(intent);
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(this, intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
        String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
        String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(this, registrationId);
            onRegistered(this, registrationId);
        } else if (unregistered != null) {
            String oldRegistrationId = GCMRegistrar.getRegistrationId(this);
            GCMRegistrar.clearRegistrationId(this);
            onUnregistered(this, oldRegistrationId);
        } else if (error != null) {
            // Every error goes to onError. onRecoverableError is never called and nothing is
            // retried, unlike the library, which retries after SERVICE_NOT_AVAILABLE with
            // back-off.
            onError(this, error);
        }
    }
}
