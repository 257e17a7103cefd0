/*
 * Chooses the first screen from two saved flags, starts it and closes itself.
 */
package com.calnora.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app2.CommonUtilities;
import com.zenlemex.app2.LicenseAgreement;
import com.zenlemex.app2.LoginActivity;
import com.zenlemex.app2.NewHomeActivity;

/**
 * The launcher: registers the device for push, then opens the licence on the first run, home for
 * a remembered user, else login.
 */
public class SplashActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GCMRegistrar.register(this, CommonUtilities.SENDER_ID);

		SharedPreferences preferences = getSharedPreferences(
				PARAMETERS.SHARED_PREFERENCE_KEYS.SHARED_PREFERENCE_TITLE, MODE_PRIVATE);
		Class<?> next;
		// Both flags default to false, so a fresh install with no saved preferences goes to the
		// licence screen, and the licence check is made before the login flag.
		if (!preferences.getBoolean(PARAMETERS.SHARED_PREFERENCE_KEYS.IS_LICENSE_SHOWN, false)) {
			next = LicenseAgreement.class;
		} else if (preferences.getBoolean(PARAMETERS.SHARED_PREFERENCE_KEYS.KEY_IS_LOGGED_IN, false)) {
			next = NewHomeActivity.class;
		} else {
			next = LoginActivity.class;
		}
		startActivity(new Intent(this, next));
		// finish() drops the splash from the back stack, so pressing Back on the next screen does
		// not return here.
		finish();
	}
}
