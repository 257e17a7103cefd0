/*
 * Fills a profile form from stored values and from a country list kept in preferences as JSON. On
 * Save it validates the e-mail, builds a JSON object of the edited fields and posts it through
 * UpdateProfile as one "data" form field. On status "1" the server's answer is copied back into
 * the same preference keys the form reads, so a successful save is what the next opening shows;
 * otherwise the server's message is toasted.
 */
package com.zenlemex.app2;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenlemex.app.constances.URLS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.calnora.app.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the stored profile and saves edits to the server. Must be hosted by NewHomeActivity, whose
 * preferences it uses.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

	private final String TAG = "ProfileFragment";
	private PreferenceManager preferences;
	private EditText edtUserName, edtEmailAddress, edtBirthday, edtSex, edtZipCode;
	private Spinner spnCountry;
	private ArrayList<String> mCountryList = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.profile_fragment, container, false);

		// The cast throws under any other activity; preferences must be set from it before the
		// reads below.
		NewHomeActivity activity = (NewHomeActivity) getActivity();
		activity.setActionBarTitle(getResources().getString(R.string.profile));
		activity.setProfilePicVisibility(View.GONE);
		activity.setSignOutButtonVisibility(View.VISIBLE);
		preferences = activity;

		edtUserName = (EditText) view.findViewById(R.id.edtUserName);
		edtEmailAddress = (EditText) view.findViewById(R.id.edtEmailAddress);
		edtBirthday = (EditText) view.findViewById(R.id.edtBirthday);
		edtSex = (EditText) view.findViewById(R.id.edtSex);
		edtZipCode = (EditText) view.findViewById(R.id.edtZipCode);
		spnCountry = (Spinner) view.findViewById(R.id.spnCountry);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);

		// Keys never stored show as empty fields.
		edtUserName.setText(preferences.getStringValueFromPreferences("username"));
		edtEmailAddress.setText(preferences.getStringValueFromPreferences("email"));
		edtBirthday.setText(preferences.getStringValueFromPreferences("birthday"));
		edtSex.setText(preferences.getStringValueFromPreferences("gender"));
		edtZipCode.setText(preferences.getStringValueFromPreferences("zipcode"));

		// The first entry stands for "no country".
		mCountryList.clear();
		// This placeholder sits at position 0, which onClick sends as an empty country_name.
		// Clearing first keeps the list from doubling when the view is built again for the same
		// fragment.
		mCountryList.add(getResources().getString(R.string.select_country));
		try {
			// The stored value must look like {"data":[{"country_name":...}]}. If it is missing or
			// malformed, the exception is logged and only the entries read so far remain, at least
			// the placeholder.
			JSONArray jData = new JSONObject(preferences.getStringValueFromPreferences("country_list")).getJSONArray("data");
			for (int i = 0; i < jData.length(); i++) {
				mCountryList.add(jData.getJSONObject(i).getString("country_name"));
			}
		} catch (Exception e) {
			UTILS.Log_e(TAG, e.toString());
		}
		spnCountry.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mCountryList));
		// indexOf gives -1 for a stored country not in the list, which max turns into 0, the
		// placeholder.
		spnCountry.setSelection(Math.max(0, mCountryList.indexOf(preferences.getStringValueFromPreferences("country"))));

		return view;
	}

	@Override
	public void onClick(View v) {
		UTILS.hideSoftKeyboard(getActivity());
		// The trimmed address is checked, the same form that is sent; the network check runs only
		// for a valid address.
		if (!UTILS.checkEmail(edtEmailAddress.getText().toString().trim())) {
			UTILS.DisplayToast(getActivity(), getResources().getString(R.string.please_enter_email_valid));
		} else if (UTILS.isInternetAvailable(getActivity())) {
			try {
				int country = spnCountry.getSelectedItemPosition();
				JSONObject jObj = new JSONObject();
				jObj.put("user_id", preferences.getStringValueFromPreferences("user_id"));
				jObj.put("username", edtUserName.getText().toString().trim());
				jObj.put("email", edtEmailAddress.getText().toString().trim());
				jObj.put("birthdate", edtBirthday.getText().toString().trim());
				jObj.put("gender", edtSex.getText().toString().trim());
				// Position 0 is the placeholder, so it is sent as "" rather than its label.
				jObj.put("country_name", country > 0 ? mCountryList.get(country) : "");
				jObj.put("zipcode", edtZipCode.getText().toString().trim());
				// A JSONException from put is logged, and nothing is sent.
				new UpdateProfile(jObj).execute();
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
		} else {
			UTILS.showNetworkAlertDialog(getActivity());
		}
	}

	private class UpdateProfile extends AsyncTask<String, String, String> {

		/**
		 * Built when the task is constructed in onClick, while the fragment is attached to its
		 * activity.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(getActivity());
		private JSONObject response, jPostObject;
		/**
		 * Starting at "" means a request that throws before the status is read ends in the failure
		 * branch.
		 */
		private String status = "";
		private String data = "";

		public UpdateProfile(JSONObject obj) {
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
				response = WebAPIRequest.makeJsonObjHttpRequest(URLS.UPDATE_PROFILE_URL, "POST", params);
				status = response.getString("status");
				// Read as text before the status check, so on failure it holds the server's
				// message for the toast; on success the same value is read again as an object
				// below.
				data = response.getString("data");
				// The preference writes happen here on the background thread, before onPostExecute
				// calls setProfilePic.
				if (status.equals("1")) {
					JSONObject jData = response.getJSONObject("data");
					preferences.storeStringValueInPreferences("username", jData.getString("username"));
					preferences.storeStringValueInPreferences("email", jData.getString("email"));
					preferences.storeStringValueInPreferences("birthday", jData.getString("birthdate"));
					preferences.storeStringValueInPreferences("gender", jData.getString("gender"));
					preferences.storeStringValueInPreferences("country", jData.getString("country_name"));
					preferences.storeStringValueInPreferences("zipcode", jData.getString("zipcode"));
					// Stored from the answer even though the form never sends an image.
					preferences.storeStringValueInPreferences("profile_image", jData.getString("profile_image"));
				}
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
			// The result is unused; onPostExecute reads status and data from the fields.
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressDialog.dismiss();
			if (status.equals("1")) {
				((NewHomeActivity) getActivity()).setProfilePic();
				UTILS.DisplayToast(getActivity(), getResources().getString(R.string.profile_saved));
			} else {
				// If the request threw before data was read, data is still "" and the toast is
				// empty.
				UTILS.DisplayToast(getActivity(), data);
			}
		}
	}
}
