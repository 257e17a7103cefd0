/*
 * Stand-in for the GCM client library (Google's push service can't be had here): the receiver
 * the manifest registers for GCM's RECEIVE and REGISTRATION broadcasts. It hands each one on to
 * the app's GCMIntentService. Messages only come from whoever broadcasts them (a test, or a
 * developer by hand); nothing here makes one up.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes GCM broadcasts to {@code <packageName>.GCMIntentService}, keeping action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();
        Intent service = new Intent(intent.getAction())
                .setClassName(packageName, GCMConstants.serviceClassName(packageName));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            service.putExtras(extras);
        }
        // Starts the service directly, without the wake lock the library takes first.
        context.startService(service);
    }
}
