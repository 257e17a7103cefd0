/*
 * Shows one ToggleButton per SETTINGS row and a minimum-speed field, each filled from preferences.
 * On Save it posts all of them through SaveSettings as a JSON "data" form field. On status "1" the
 * server's answer is written back into the same preference keys, so stored values follow what the
 * server confirmed rather than what was typed. SETTINGS and TOGGLE_IDS are paired by index, so a
 * new setting needs an entry in both at the same position.
 */
package com.zenlemex.app2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.URLS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.calnora.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * One toggle per stored setting and the minimum speed; Save sends them to the server and stores
 * what it answers. Must be hosted by NewHomeActivity, whose preferences it uses.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

	private final String TAG = "SettingsFragment";

	/**
	 * Preference key and server field of each toggle, in the order of TOGGLE_IDS.
	 */
	private static final String[][] SETTINGS = {
			{ PARAMETERS.SETTING_KEYS.ACOUSTIC, "acoustic_notification" },
			{ PARAMETERS.SETTING_KEYS.VISUAL, "visual_notification" },
			{ PARAMETERS.SETTING_KEYS.VOICE, "voice_notification" },
			{ PARAMETERS.SETTING_KEYS.IM_SERVICES_ON_OFF, "im_service" },
			{ PARAMETERS.SETTING_KEYS.AUTOMATIC_ACTIVATION, "automatic_activation" },
			{ PARAMETERS.SETTING_KEYS.REMEMBER_LAST_SHIELD, "remember_last_shield" },
			{ PARAMETERS.SETTING_KEYS.EMAIL_TRIP_REPORT, "email_trip_report" } };
	/**
	 * Must match SETTINGS in length and order; a shorter SETTINGS makes the index loops throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] TOGGLE_IDS = { R.id.tglAcoustic, R.id.tglVisual, R.id.tglVoice, R.id.tglIMServices,
			R.id.tglAutomaticActivation, R.id.tglRememberLastShield, R.id.tglEmailTripReport };

	private PreferenceManager preferences;
	private ToggleButton[] toggles = new ToggleButton[TOGGLE_IDS.length];
	private EditText edtMinSpeed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.settings_fragment, container, false);

		NewHomeActivity activity = (NewHomeActivity) getActivity();
		activity.setActionBarTitle(getResources().getString(R.string.settings));
		activity.setProfilePicVisibility(View.GONE);
		activity.setSignOutButtonVisibility(View.GONE);
		preferences = activity;

		for (int i = 0; i < TOGGLE_IDS.length; i++) {
			toggles[i] = (ToggleButton) view.findViewById(TOGGLE_IDS[i]);
			// A key never stored reads as false, so its toggle starts off.
			toggles[i].setChecked(preferences.getBooleanValueFromPreferences(SETTINGS[i][0]));
		}
		edtMinSpeed = (EditText) view.findViewById(R.id.edtMinSpeed);
		edtMinSpeed.setText(preferences.getStringValueFromPreferences(PARAMETERS.SETTING_KEYS.MIN_SPEED_TO_ACTIVATE_SHIELD));
		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		UTILS.hideSoftKeyboard(getActivity());
		if (UTILS.isInternetAvailable(getActivity())) {
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("user_id", preferences.getStringValueFromPreferences("user_id"));
				for (int i = 0; i < TOGGLE_IDS.length; i++) {
					// Toggles go out as "1" or "0", the same encoding the answer is read back in.
					jObj.put(SETTINGS[i][1], toggles[i].isChecked() ? "1" : "0");
				}
				// Sent unchanged from preferences; this screen has no control for it, and it is
				// not stored back from the answer.
				jObj.put("email_trip_type", preferences.getStringValueFromPreferences(PARAMETERS.SETTING_KEYS.EMAIL_TRIP_TYPE));
				// The speed is sent as typed, trimmed, with no numeric check here.
				jObj.put("speed", edtMinSpeed.getText().toString().trim());
				new SaveSettings(jObj).execute();
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
		} else {
			UTILS.showNetworkAlertDialog(getActivity());
		}
	}

	private class SaveSettings extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = new ProgressDialog(getActivity());
		private JSONObject response, jPostObject;
		private String status = "";
		private String data = "";

		public SaveSettings(JSONObject obj) {
			jPostObject = obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("data", jPostObject.toString()));
				response = WebAPIRequest.makeJsonObjHttpRequest(URLS.SETTING_SAVE, "POST", params);
				status = response.getString("status");
				// Read as text first, so a failure message is available for the toast.
				data = response.getString("data");
				if (status.equals("1")) {
					JSONObject jData = response.getJSONObject("data");
					for (String[] setting : SETTINGS) {
						// Any value other than "1" stores false; a missing field throws and stops
						// the loop, leaving later keys and the speed as they were.
						preferences.storeBooleanValueInPreferences(setting[0], jData.getString(setting[1]).equals("1"));
					}
					// Stored as the server's text, which the speed field shows the next time the
					// view is built.
					preferences.storeStringValueInPreferences(PARAMETERS.SETTING_KEYS.MIN_SPEED_TO_ACTIVATE_SHIELD, jData.getString("speed"));
				}
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressDialog.dismiss();
			if (status.equals("1")) {
				UTILS.DisplayToast(getActivity(), getResources().getString(R.string.settings_saved));
			} else {
				// If the request threw before data was read, data is still "" and the toast is
				// empty.
				UTILS.DisplayToast(getActivity(), data);
			}
		}
	}
}
