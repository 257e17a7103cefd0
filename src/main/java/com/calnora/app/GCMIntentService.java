/*
 * Receives push events from the GCM library. A new registration ID is saved to the private
 * preferences file SP_BIKE_SHIELD. Each incoming message is rebroadcast locally to the UI or, when
 * nothing receives that broadcast, shown as a dialog. The PreferenceManager methods below read and
 * write that same file.
 */
package com.calnora.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService implements
		PreferenceManager {
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		UTILS.Log_e("GCMBaseIntentService",
				"Device registered:" + registrationId);
		// Saved under "device_id", so getStringValueFromPreferences("device_id") returns it later;
		// before registration succeeds it returns the empty default.
		storeStringValueInPreferences("device_id", registrationId);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The dashboard shows the pushed text (HomeFragment's "generate dialog" branch); with no
		// dashboard listening, it is shown here the same way.
		String message = intent.getStringExtra("message");
		Intent update = new Intent(CONSTANCES.UI_UPDATE_RESULT);
		// The message text is appended directly after the prefix with no separator, so a receiver
		// must strip that exact prefix to recover it.
		update.putExtra(CONSTANCES.UI_UPDATE_MESSAGE, "generate dialog mybikeshield" + message);
		// sendBroadcast returns false when no receiver is registered for the action, which is the
		// only case that reaches the dialog.
		if (!LocalBroadcastManager.getInstance(context).sendBroadcast(update))
			UTILS.showNotificationDialog(context, message);
	}

	@Override
	protected void onError(Context context, String errorId) {

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	/* Methods for shared preferences. */
	@Override
	public SharedPreferences getPreferences() {
		return getApplicationContext().getSharedPreferences("SP_BIKE_SHIELD",
				Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(String id, String value) {
		// commit() writes synchronously before returning, and each store call opens its own
		// editor.
		editPreferences().putString(id, value).commit();

	}

	@Override
	public String getStringValueFromPreferences(String id) {

		// Missing keys fall back to "", false, 0 and 0 in this getter and those below.
		return getPreferences().getString(id, "");
	}

	@Override
	public void storeBooleanValueInPreferences(String id, boolean value) {

		editPreferences().putBoolean(id, value).commit();

	}

	@Override
	public boolean getBooleanValueFromPreferences(String id) {
		return getPreferences().getBoolean(id, false);
	}

	@Override
	public void storeIntegerValueInPreferences(String id, int value) {
		editPreferences().putInt(id, value).commit();

	}

	@Override
	public int getIntegerValueFromPreferences(String id) {
		return getPreferences().getInt(id, 0);
	}

	@Override
	public void storeFloatValueInPreferences(String id, float value) {
		editPreferences().putFloat(id, value).commit();
	}

	@Override
	public float getFloatValueFromPreferences(String id) {
		return getPreferences().getFloat(id,0);
	}
}
