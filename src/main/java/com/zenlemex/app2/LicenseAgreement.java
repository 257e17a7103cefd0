/*
 * Shows the license text from a raw resource and requires the user to tick a toggle before
 * accepting. Accepting while online records that the license was shown. GetCountryList then
 * fetches the country list behind a blocking progress dialog; on success it saves the list to
 * preferences, opens LoginActivity and closes this screen. Two arrow images scroll the text by
 * fixed steps, and the preference helpers share one private file.
 */
package com.zenlemex.app2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.calnora.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class LicenseAgreement extends ActionBarActivity implements View.OnClickListener, PreferenceManager {

	private Context mContext;
	private ToggleButton tglCheckBox;
	private TextView txtLicenseDetails;
	private Button btnAccept;
	private ScrollView scrollView;
	private final String TAG = "LicenseAgreement";
	private ImageView ivScrollDown;
	private ImageView ivScrollUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.license_agreement);
		mContext = this;

		tglCheckBox = (ToggleButton) findViewById(R.id.tglCheckBox);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		ivScrollDown = (ImageView) findViewById(R.id.ivScrollDown);
		ivScrollDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap moves the text 50 pixels down; the up arrow moves it back by the same
				// amount.
				scrollView.scrollBy(0, 50);
			}
		});
		ivScrollUp = (ImageView) findViewById(R.id.ivScrollUp);
		ivScrollUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollView.scrollBy(0, -50);
			}
		});
		
		txtLicenseDetails = (TextView) findViewById(R.id.txtLicenseDetails);
		UTILS.SetTypeFace(mContext, txtLicenseDetails);
		btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(this);

		txtLicenseDetails.setText(readText());
	}
	
	 /**
	  * Copies the raw resource into memory one byte at a time and decodes it with the platform
	  * default charset; if reading fails, the bytes read so far are returned.
	  */
	 private String readText() {
	        InputStream inputStream = getResources().openRawResource(R.raw.license_agreement);

	        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        int i;
	        try {
	            i = inputStream.read();
	            while (i != -1)
	            {
	                byteArrayOutputStream.write(i);
	                i = inputStream.read();
	            }
	            inputStream.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return byteArrayOutputStream.toString();
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAccept:
			
			// Until the toggle is checked, Accept only shows a toast.
			if (tglCheckBox.isChecked()) {
				
				if (UTILS.isInternetAvailable(mContext)) {
					// The flag is written before the request, so it stays true even if fetching
					// the country list then fails.
					storeBooleanValueInPreferences("is_license_shown", true);
					new GetCountryList().execute();
				} else {
					UTILS.showNetworkAlertDialog(mContext);
				}
					
				
				
			} else {
				Toast.makeText(mContext, getResources().getString(R.string.accept_terms_conditions), Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}
	}
	
	// Preferences Manager Methods
	@Override
	public SharedPreferences getPreferences() {
		return getSharedPreferences("SP_BIKE_SHIELD", MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(String prefKey, String value) {
		editPreferences().putString(prefKey, value).commit();
	}

	@Override
	public String getStringValueFromPreferences(String prefKey) {
		return getPreferences().getString(prefKey, "");
	}

	@Override
	public void storeBooleanValueInPreferences(String prefKey, boolean value) {
		editPreferences().putBoolean(prefKey, value).commit();
	}

	@Override
	public boolean getBooleanValueFromPreferences(String prefKey) {
		return getPreferences().getBoolean(prefKey, false);
	}

	@Override
	public void storeIntegerValueInPreferences(String prefKey, int value) {
		editPreferences().putInt(prefKey, value).commit();
	}

	@Override
	public int getIntegerValueFromPreferences(String prefKey) {
		return getPreferences().getInt(prefKey, 0);
	}

	@Override
	public void storeFloatValueInPreferences(String prefKey, float value) {
		editPreferences().putFloat(prefKey, value).commit();
	}

	@Override
	public float getFloatValueFromPreferences(String prefKey) {
		return getPreferences().getFloat(prefKey, 0);
	}
	
	// Country list async task
	private class GetCountryList extends AsyncTask<String, String, String> {

		/**
		 * Built in the constructor from the activity context and made non-cancelable in
		 * onPreExecute, so the screen is blocked until onPostExecute dismisses it.
		 */
		private ProgressDialog progressDialog;
		private String response;
		/**
		 * Stays empty unless the server response parses and carries a status field; its value
		 * decides the outcome in onPostExecute.
		 */
		private String status = "";

		public GetCountryList() {
			progressDialog = new ProgressDialog(mContext);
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
				// The raw response text is kept so it can be stored unchanged as the country list.
				response = WebAPIRequest.GetDataFromServer("https://admin2.rideguard.example/api/RegistrationNew/CountryList", "GET");
				JSONObject jObject = new JSONObject(response);
				status = jObject.getString("status");
					
				// Only status 1 saves the list. Any exception, from the request or from the JSON
				// parse, is swallowed and can leave status empty.
				if (status.equals("1"))
					storeStringValueInPreferences("country_list", response);
			} catch (Exception e) {
				
			}

			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);
			// The dialog is dismissed on every outcome before the status is checked.
			if (progressDialog != null)
				progressDialog.dismiss();
			
			// Only status "1" moves on to login; any other outcome is told and leaves the user here
			// to press Accept again.
			if (status.equals("1")) {
				Intent intent = new Intent(mContext, LoginActivity.class);
				startActivity(intent);
				// finish removes this screen, so going back from the login screen does not return
				// to the license.
				finish();
			} else {
				UTILS.DisplayToast(mContext, getResources().getString(R.string.please_try_again));
			}

		}
	}

}
