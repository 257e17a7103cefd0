/*
 * Shows a map of vehicles near the user's last stored position and refreshes it every ten seconds.
 * onCreate installs a custom action bar with a back control, then initialization sets up the map
 * and starts a Handler loop. Each tick reads the stored coordinates and posts them to the server
 * through getNearByVehicles, whose onPostExecute redraws one marker per vehicle and recenters the
 * camera. mMapArrayList is shared between the background parse and the drawing on the UI thread,
 * and zoomLevel carries the user's zoom from one redraw to the next. Preferences are kept in a
 * single private file.
 */
package com.zenlemex.app2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.calnora.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapActivity extends ActionBarActivity implements PreferenceManager{
	private GoogleMap mMap;
	private UiSettings mUiSettings;
	private Context mContext;
	/**
	 * The last position sent to the server; onPostExecute recenters the camera on it.
	 */
	private double Latitude;
	private double Longitude;
	private String deviceId = "";
	private ArrayList<MapModel> mMapArrayList = new ArrayList<MapModel>();

	private ViewGroup actionBarLayout;
	private TextView txtBack;
	/**
	 * Starts at 17 for the first zoom, then takes the camera's current zoom before each redraw, so
	 * manual zooming survives refreshes.
	 */
	private float zoomLevel = 17;
	private Handler handler;
	private Runnable runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom action bar is set up before setContentView; its back text simply finishes the
		// activity.
		actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar_map, null);
		getSupportActionBar().setCustomView(actionBarLayout);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(actionBarLayout, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		txtBack = (TextView) actionBarLayout.findViewById(R.id.txtBack);

		txtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				finish();

			}
		});

		setContentView(R.layout.activity_google_map);

		initialization();
	}

	@Override
	protected void onDestroy() {

		// Removing the callbacks stops the ten-second loop, which otherwise keeps reposting itself
		// and starting requests after the activity is gone.
		if (handler != null) {
			handler.removeCallbacks(runnable);
		}
		super.onDestroy();
	}

	private void initialization() {
		mContext = this;
		// An unset device_id comes back as an empty string and is still sent as device_token.
		deviceId = getStringValueFromPreferences("device_id");
		
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView))
				.getMap();
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mUiSettings = mMap.getUiSettings();
		mMap.setMyLocationEnabled(true);
		mUiSettings.setCompassEnabled(true);
		

		// Refresh nearby vehicles every 10 seconds
		handler = new Handler();
		// The runnable reschedules itself at the end of every run whether or not a request
		// started, so while offline the network alert is shown on each tick.
		runnable = new Runnable() {
			@Override
			public void run() {
				if (UTILS.isInternetAvailable(mContext)) {
				getCurrentLocation();
				} else {
					UTILS.showNetworkAlertDialog(mContext);
				}
				handler.postDelayed(this, 10000);
			}
		};

		// post rather than postDelayed makes the first fetch happen at once instead of after ten
		// seconds.
		handler.post(runnable);
		
		// Applies the starting zoom of 17 before any vehicle data arrives.
		mMap.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel));

	}

	private void getCurrentLocation() {
		String lat = getStringValueFromPreferences("current_latitude");
		String lon = getStringValueFromPreferences("current_longitude");
		// Both coordinates must have been stored; the preference getter returns an empty string
		// for a missing key, and then no request is made on this tick.
		if (!lat.equals("") && !lon.equals("")) {

			Latitude = Double.valueOf(lat);
			Longitude = Double.valueOf(lon);
			if (UTILS.isInternetAvailable(getApplicationContext())) {
				try {
					JSONObject jObj = new JSONObject();
					// Coordinates are sent as strings built from the parsed doubles, along with a
					// fixed active type and a Four Wheeled category.
					jObj.put("lattitude", "" + Latitude);
					jObj.put("type", "active");
					jObj.put("longitude", "" + Longitude);
					jObj.put("vehicle_category", "Four Wheeled");
					jObj.put("device_token", deviceId);
					jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
					// A new task is created on every tick because an AsyncTask instance can
					// execute only once.
					new getNearByVehicles(jObj).execute();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Holds one vehicle as the server's strings; latitude and longitude are parsed to doubles only
	 * when markers are drawn.
	 */
	public class MapModel {
		private String lattitude;
		private String longitude;
		private String username;
		private String vehi_category;

		public String getLattitude() {
			return lattitude;
		}

		public void setLattitude(String lattitude) {
			this.lattitude = lattitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getVehi_category() {
			return vehi_category;
		}

		public void setVehi_category(String vehi_category) {
			this.vehi_category = vehi_category;
		}

	}

	private class getNearByVehicles extends AsyncTask<String, String, String> {

		private JSONObject jPostObject;
		private JSONObject response;
		private String status = "";

		public getNearByVehicles(JSONObject obj) {
			this.jPostObject = obj;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				// Building Parameters
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The whole JSON request travels as a single form parameter named data.
				params.add(new BasicNameValuePair("data", jPostObject.toString()));
				response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.rideguard.example/api/RegistrationNew/GetUserRadiousInfo", "POST", params);
				JSONArray jarray = response.getJSONArray("data");
				// The list is shared with the drawing in onPostExecute of an earlier refresh.
				synchronized (mMapArrayList) {
					// Clearing inside the lock replaces the previous refresh's vehicles; if
					// parsing fails partway, the list keeps only the entries added before the
					// failure.
					mMapArrayList.clear();
					for (int i = 0; i < jarray.length(); i++) {
						MapModel mp = new MapModel();
						mp.setLattitude(jarray.getJSONObject(i).getString("lattitude"));
						mp.setLongitude(jarray.getJSONObject(i).getString("longitude"));
						mp.setUsername(jarray.getJSONObject(i).getString("username"));
						mp.setVehi_category(jarray.getJSONObject(i).getString("vehi_category"));

						mMapArrayList.add(mp);
					}
				}

			} catch (Exception e) {
				// Any failure, from the network or the JSON, is only logged; onPostExecute still
				// runs and draws whatever the list then holds.
				Log.w("ZenleMex", e.toString());
			}

			// The result is always null, so onPostExecute always logs Result = null.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.w("ZenleMex", "Result = " + result);

			// Reading the zoom before redrawing keeps the user's choice: after zooming out to 14,
			// the recentering below uses 14 instead of 17.
			zoomLevel = mMap.getCameraPosition().zoom;
			// clear removes every marker, so each refresh draws the full set anew rather than
			// adding to the previous markers.
			mMap.clear();
			synchronized (mMapArrayList) {
				for (int i = 0; i < mMapArrayList.size(); i++) {

					// Five category strings map to pin icons; a vehicle with any other category
					// gets no marker.
					if (mMapArrayList.get(i).getVehi_category().equals("Motorcycle")) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mMapArrayList.get(i).getLattitude()), Double.parseDouble(mMapArrayList.get(i).getLongitude())))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bike_map_pin)));
					} else if (mMapArrayList.get(i).getVehi_category().equals("Bicycle")) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mMapArrayList.get(i).getLattitude()), Double.parseDouble(mMapArrayList.get(i).getLongitude())))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bicycle_map_pin)));
					} else if (mMapArrayList.get(i).getVehi_category().equals("Four Wheeled")) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mMapArrayList.get(i).getLattitude()), Double.parseDouble(mMapArrayList.get(i).getLongitude())))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_map_pin)));
					} else if (mMapArrayList.get(i).getVehi_category().equals("Four Wheeled - Taxi")) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mMapArrayList.get(i).getLattitude()), Double.parseDouble(mMapArrayList.get(i).getLongitude())))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_map_pin)));
					} else if (mMapArrayList.get(i).getVehi_category().equals("Four Wheeled - Bus")) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(mMapArrayList.get(i).getLattitude()), Double.parseDouble(mMapArrayList.get(i).getLongitude())))
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_map_pin)));
					}
				}
			}
			
			// The camera returns to the stored position on every refresh, so a map the user has
			// panned is pulled back every ten seconds.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Latitude, Longitude), zoomLevel));

		}
	}
	
	
	

	// Preferences Manager Methods
		@Override
		public SharedPreferences getPreferences() {
			// All preference reads and writes use this one private file, under the same name
			// LicenseAgreement uses.
			return getSharedPreferences("SP_BIKE_SHIELD", MODE_PRIVATE);
		}

		@Override
		public SharedPreferences.Editor editPreferences() {
			return getPreferences().edit();
		}

		@Override
		public void storeStringValueInPreferences(String prefKey, String value) {
			// commit writes synchronously on the calling thread.
			editPreferences().putString(prefKey, value).commit();
		}

		@Override
		public String getStringValueFromPreferences(String prefKey) {
			// Missing keys default to an empty string, false or zero in the getters.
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

}
