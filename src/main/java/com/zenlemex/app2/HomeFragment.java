/*
 * Runs the dashboard screen where the user turns protection on or off for one of four vehicle
 * tiles (bicycle, motorcycle, car, taxi). A tap, a local broadcast, or a launch flag from a custom
 * notification each lead to the same steps: check GPS, store the chosen vehicle, read the last
 * stored coordinates, then POST a JSON payload marked "active" or "inactive" to the server. On a
 * success status, UpdateDataToServer selects the chosen tile, disables the others, starts
 * GpsService and may raise alerts from the response, while ChangeStateOnServer resets every tile.
 * State is shared through one SharedPreferences file, the static coordinates and tiles, and
 * CONSTANCES.isWebServiceCallDone, which is false while an activation request is pending.
 */
package com.zenlemex.app2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.calnora.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PreferenceManager by backing every typed getter and setter with one SharedPreferences
 * file, and receives clicks from the four tiles and the map image through onClick.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, PreferenceManager{
	/**
	 * Reassigned to the new views on every onCreateView; because they are static, they always
	 * point at the most recently inflated dashboard and are shared with the async tasks below.
	 */
	public static RelativeLayout rlBicycle, rlBike, rlCar, rlTaxi;
	private ImageView ivMap;
	private final String TAG = "HomeFragment";
	private Handler handler_GPS;
	private Runnable runnable_GPS;
	/**
	 * Filled by getCurrentLocation from the stored coordinate strings, sent in both the activation
	 * and deactivation payloads, and reset to 0 by DeactivateAllShield.
	 */
	public static double Latitude = 0, Longitude = 0;
	/**
	 * Created in onActivityCreated, registered in onStart and unregistered in onStop, so
	 * broadcasts are handled only while the fragment is started.
	 */
	private BroadcastReceiver uiUpdateReceiver ;
	private LocationManager manager;
	private boolean statusOfGPS ;
	/**
	 * Read from the arguments in onCreateView and checked in onActivityCreated to run an
	 * activation as soon as the screen opens.
	 */
	private boolean hasReceivedNotification;
	private boolean isLicenseShown;
	
	@SuppressLint("DefaultLocale")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.home_fragment, container,false);
		// Marks only the dashboard entry of the host activity's slide menu as current and clears
		// the other five indicators and selections.
		NewHomeActivity.viewDashBoard.setVisibility(View.VISIBLE);
		NewHomeActivity.viewProfile.setVisibility(View.INVISIBLE);
		NewHomeActivity.viewSettings.setVisibility(View.INVISIBLE);
		NewHomeActivity.viewShare.setVisibility(View.INVISIBLE);
		NewHomeActivity.viewPromos.setVisibility(View.INVISIBLE);
		NewHomeActivity.viewAboutUs.setVisibility(View.INVISIBLE);
		NewHomeActivity.ll_slide_menu_home.setSelected(true);
		NewHomeActivity.ll_slide_menu_profile.setSelected(false);
		NewHomeActivity.ll_slide_menu_settings.setSelected(false);
		NewHomeActivity.ll_slide_menu_promos.setSelected(false);
		NewHomeActivity.ll_slide_menu_share.setSelected(false);
		NewHomeActivity.ll_slide_menu_about.setSelected(false);
		
		// Stays true until onStop clears it again.
		CONSTANCES.isHomeFragmentActivated = true;
		UTILS.Log_e(TAG, "onCreate");
		((NewHomeActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.dahsboard));
		((NewHomeActivity)getActivity()).setProfilePicVisibility(View.VISIBLE);
		((NewHomeActivity)getActivity()).setSignOutButtonVisibility(View.GONE);
		
		// Without an arguments bundle the flag keeps its default of false, so no activation runs
		// at start.
		if (getArguments() != null)
			hasReceivedNotification = this.getArguments().getBoolean("from_custom_notification");
		
		ivMap 	 = (ImageView)view.findViewById(R.id.ivMap);
		ivMap	 .setOnClickListener(this);
		
		rlBicycle= (RelativeLayout)view.findViewById(R.id.rlBicycle);
		rlBicycle.setOnClickListener(this);
		rlBike   = (RelativeLayout)view.findViewById(R.id.rlBike);
		rlBike   .setOnClickListener(this);
		rlCar 	 = (RelativeLayout)view.findViewById(R.id.rlCar);
		rlCar	 .setOnClickListener(this);
		rlTaxi	 = (RelativeLayout)view.findViewById(R.id.rlTaxi);
		rlTaxi	 .setOnClickListener(this);
		
		return view;
	}
	@Override
	public void onStart() 
	{
		super.onStart();
		// onActivityCreated runs before onStart, so uiUpdateReceiver is already built when it is
		// registered here.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uiUpdateReceiver, new IntentFilter("com.zenlemex.app.ui.update"));
	}
	@Override
	public void onStop() 
	{
		UTILS.Log_e(TAG, "onStop");
		CONSTANCES.isHomeFragmentActivated = false;
		// Unregistered before super.onStop so it pairs with the registration in onStart.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uiUpdateReceiver);
		super.onStop();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Handles three kinds of message text: deactivate everything, activate the stored vehicle,
		// or show a dialog with custom notification text.
		uiUpdateReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String strCheck = intent.getStringExtra("com.zenlemex.app.ui.message");
				if(strCheck.equals("please_deactivate_all_shield"))
				{
					// Marks this change as coming from a broadcast rather than a tap; onClick
					// stores false for the same key.
					storeBooleanValueInPreferences("is_automatic_activation", true);
					DeactivateCurrentShield();
				}
				else if(strCheck.equals("please_activate_shield"))
				{
					// If now_which_vehicle is empty or holds a value outside the four names, no
					// branch matches and the broadcast has no effect.
					String now = getStringValueFromPreferences("now_which_vehicle");
					
					// Each vehicle branch follows the same steps. It first requires the GPS
					// provider and then stores the vehicle name. If that tile is not yet selected,
					// it starts an activation. If it is already selected, the broadcast toggles
					// the tile off through DeactivateCurrentShield.
					if(now.equals("Bicycle"))
					{
						manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
						statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if(statusOfGPS == true)
						{
							storeStringValueInPreferences("now_which_vehicle", "Bicycle");
							String now_inner = getStringValueFromPreferences("now_which_vehicle");
							
							if(!rlBicycle.isSelected())
							{
								// While an activation request is pending this flag is false, so a
								// second broadcast during that time is dropped instead of starting
								// an overlapping request.
								if(CONSTANCES.isWebServiceCallDone)
								{
									// The service is stopped before activating; UpdateDataToServer
									// starts it again only on a success status.
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									storeBooleanValueInPreferences("is_automatic_activation", true);
									// The first tile is the one to select on success, and the next
									// two are the ones to disable.
									getCurrentLocation(rlBicycle, rlBike, rlCar, now_inner);
								}
							}
							else
								DeactivateCurrentShield();
						}
						else
							UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else if(now.equals("Motorcycle"))
					{
						manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
						statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if(statusOfGPS == true)
						{
							storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
							String now_inner = getStringValueFromPreferences("now_which_vehicle");
							
							if(!rlBike.isSelected())
							{
								if(CONSTANCES.isWebServiceCallDone)
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									storeBooleanValueInPreferences("is_automatic_activation", true);
									getCurrentLocation(rlBike, rlBicycle, rlCar, now_inner);
								}
							}
							else
								DeactivateCurrentShield();
						}
						else
							UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else if(now.equals("Four Wheeled"))
					{
						manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
						
						statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if(statusOfGPS == true)
						{
							storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
							String now_inner = getStringValueFromPreferences("now_which_vehicle");
							
							// The car branch passes rlBike and rlBicycle as the tiles to disable;
							// the taxi tile's enabled state is set separately in
							// UpdateDataToServer.onPostExecute.
							if(!rlCar.isSelected())
							{
								if(CONSTANCES.isWebServiceCallDone)
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									storeBooleanValueInPreferences("is_automatic_activation", true);
									getCurrentLocation(rlCar, rlBike, rlBicycle,now_inner);
								}
							}
							else
								DeactivateCurrentShield();
						}
						else
							UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else if(now.equals("Four Wheeled - Taxi"))
					{
						manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
						statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if(statusOfGPS == true)
						{
							storeStringValueInPreferences("now_which_vehicle", "Four Wheeled - Taxi");
							String now_inner = getStringValueFromPreferences("now_which_vehicle");
						
							// The taxi branch also passes rlBike and rlBicycle; rlCar is disabled
							// by the explicit rl_1 == rlCar check after a successful activation.
							if(!rlTaxi.isSelected())
							{
								if(CONSTANCES.isWebServiceCallDone)
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									storeBooleanValueInPreferences("is_automatic_activation", true);
									getCurrentLocation(rlTaxi, rlBike, rlBicycle, now_inner);
								}
							}
							else
								DeactivateCurrentShield();
						}
						else
							UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
				}
				//custom notification: the text after the marker is shown in a dialog
				else if(strCheck.contains("generate dialog"))
				{
					// The text after the marker becomes the dialog body. For example, "generate
					// dialog mybikeshieldHello" splits into "generate dialog " and "Hello", so
					// "Hello" is shown; text after a second marker is dropped.
					String[] messageParts = strCheck.split("mybikeshield");
					String message = messageParts[1];
					UTILS.showNotificationDialog(getActivity(), message);
				}
			}
		};
		
		// Runs the same steps as the broadcast handler without writing is_automatic_activation, so
		// the last stored value of that flag still applies when UpdateDataToServer reads it.
		if(hasReceivedNotification)
		{
			String now = getStringValueFromPreferences("now_which_vehicle");
			
			if(now.equals("Bicycle"))
			{
				manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					
				statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(statusOfGPS == true)
				{
					storeStringValueInPreferences("now_which_vehicle", "Bicycle");
					String now_inner = getStringValueFromPreferences("now_which_vehicle");
					
					// This check runs before the restore below sets tile states from
					// current_activated_vehicle, so it sees the state of the freshly inflated
					// views.
					if(!rlBicycle.isSelected())
					{
						if(CONSTANCES.isWebServiceCallDone)
						{
							getActivity().stopService(new Intent(getActivity(), GpsService.class));
							
							getCurrentLocation(rlBicycle, rlBike, rlCar,now_inner);
						}
					}
					else
						DeactivateCurrentShield();
				}
				else
					UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
			}
			else if(now.equals("Motorcycle"))
			{
				manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					
				statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(statusOfGPS == true)
				{
					storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
					String now_inner = getStringValueFromPreferences("now_which_vehicle");
					
					if(!rlBike.isSelected())
					{
						if(CONSTANCES.isWebServiceCallDone)
						{
							getActivity().stopService(new Intent(getActivity(), GpsService.class));
							
							getCurrentLocation(rlBike, rlBicycle, rlCar,now_inner);
						}
					}
					else
						DeactivateCurrentShield();
				}
				else
					UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
			}
			else if(now.equals("Four Wheeled"))
			{
				manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				
				statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(statusOfGPS == true)
				{
					storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
					String now_inner = getStringValueFromPreferences("now_which_vehicle");
					
					if(!rlCar.isSelected())
					{
						if(CONSTANCES.isWebServiceCallDone)
						{
							getActivity().stopService(new Intent(getActivity(), GpsService.class));
							
							getCurrentLocation(rlCar, rlBike, rlBicycle,now_inner);
						}
					}
					else
						DeactivateCurrentShield();
				}
				else
					UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
			}
			else if(now.equals("Four Wheeled - Taxi"))
			{
				manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					
				statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(statusOfGPS == true)
				{
					storeStringValueInPreferences("now_which_vehicle", "Four Wheeled - Taxi");
					String now_inner = getStringValueFromPreferences("now_which_vehicle");
					
					if(!rlTaxi.isSelected())
					{
						if(CONSTANCES.isWebServiceCallDone)
						{
							getActivity().stopService(new Intent(getActivity(), GpsService.class));
							
							getCurrentLocation(rlTaxi, rlBike, rlBicycle, now_inner);
						}
					}
					else
						DeactivateCurrentShield();
				}
				else
					UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
			}
		}	
		
		// Restores the dashboard from the stored active vehicle. The active tile is selected and
		// kept enabled so it can be tapped to deactivate, and the other three are disabled. If the
		// value is empty, no branch runs and the tiles keep their layout state.
		String currentVehicleType = getStringValueFromPreferences("current_activated_vehicle");
		if(currentVehicleType.equals("Bicycle"))
		{
			rlBicycle.setSelected(true);
			rlBike.setSelected(false);
			rlCar.setSelected(false);	
			rlTaxi.setSelected(false);

			rlBicycle.setEnabled(true);
			rlBike.setEnabled(false);
			rlCar.setEnabled(false);
			rlTaxi.setEnabled(false);
		}
		else if(currentVehicleType.equals("Motorcycle"))
		{
			rlBicycle.setSelected(false);
			rlBike.setSelected(true);
			rlCar.setSelected(false);
			rlTaxi.setSelected(false);
			
			rlBicycle.setEnabled(false);
			rlBike.setEnabled(true);
			rlCar.setEnabled(false);
			rlTaxi.setEnabled(false);
		}
		else if(currentVehicleType.equals("Four Wheeled"))
		{
			rlBicycle.setSelected(false);
			rlBike.setSelected(false);
			rlCar.setSelected(true);
			rlTaxi.setSelected(false);
			
			rlBicycle.setEnabled(false);
			rlBike.setEnabled(false);
			rlCar.setEnabled(true);
			rlTaxi.setEnabled(false);
		}
		else if(currentVehicleType.equals("Four Wheeled - Taxi"))
		{
			rlBicycle.setSelected(false);
			rlBike.setSelected(false);
			rlCar.setSelected(false);
			rlTaxi.setSelected(true);
			
			rlBicycle.setEnabled(false);
			rlBike.setEnabled(false);
			rlCar.setEnabled(false);
			rlTaxi.setEnabled(true);
		}
	}
	
	@Override
	public void onDestroy() {
		// The handler is only touched when it was assigned, so a null handler causes no callback
		// removal.
		if(handler_GPS != null)
			handler_GPS.removeCallbacks(runnable_GPS);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) 
	{
		// Each vehicle case follows the same steps: the license gate, the GPS check, storing the
		// chosen name, and then either activating or deactivating depending on whether that tile
		// is already selected.
		switch (v.getId()) 
		{
			case R.id.rlBicycle:
				{
					// The first tap shows the license dialog instead. Pressing OK stores
					// is_license_shown and performs the same click again, which then passes this
					// gate.
					isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
					// False marks the change as made by hand, unlike the broadcast paths, which
					// store true.
					storeBooleanValueInPreferences("is_automatic_activation", false);
					if(isLicenseShown)
					{
							manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
							statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							if(statusOfGPS == true)
							{
								storeStringValueInPreferences("now_which_vehicle", "Bicycle");
								String now_ = getStringValueFromPreferences("now_which_vehicle");
								
								// Unlike the broadcast path, a tap does not check
								// isWebServiceCallDone before starting an activation.
								if(!rlBicycle.isSelected())
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									getCurrentLocation(rlBicycle, rlBike, rlCar,now_);
								}
								else
									DeactivateCurrentShield();
							}
							else
								UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else
					{
						showLicenseDialog("Bicycle");
					}	
				}
				break;
			case R.id.rlTaxi:
				{
					isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
					storeBooleanValueInPreferences("is_automatic_activation", false);
					if(isLicenseShown)
					{
							manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
							statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							if(statusOfGPS == true)
							{
								storeStringValueInPreferences("now_which_vehicle", "Four Wheeled - Taxi");
								String now_ = getStringValueFromPreferences("now_which_vehicle");
								
								if(!rlTaxi.isSelected())
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									getCurrentLocation(rlTaxi, rlBike, rlBicycle, now_);
								}
								else
									DeactivateCurrentShield();
							}
							else
								UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else
					{
						showLicenseDialog("Four Wheeled - Taxi");
					}	
				}
				break;
			case R.id.rlBike:
				{
					isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
					storeBooleanValueInPreferences("is_automatic_activation", false);
					if(isLicenseShown)
					{
							manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
							statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							if(statusOfGPS == true)
							{
								storeStringValueInPreferences("now_which_vehicle", "Motorcycle");
								String now_ = getStringValueFromPreferences("now_which_vehicle");
								
								if(!rlBike.isSelected())
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									getCurrentLocation(rlBike, rlBicycle,rlCar,now_);
								}
								else
									DeactivateCurrentShield();
							}
							else
								UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else
					{
						showLicenseDialog("Motorcycle");
					}	
				}
				break;
			case R.id.rlCar:
				{
					isLicenseShown = getBooleanValueFromPreferences("is_license_shown");
					storeBooleanValueInPreferences("is_automatic_activation", false);
					
					if(isLicenseShown)
					{
							manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
							
							statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
							if(statusOfGPS == true)
							{
								storeStringValueInPreferences("now_which_vehicle", "Four Wheeled");
								String now_ = getStringValueFromPreferences("now_which_vehicle");
								
								if(!rlCar.isSelected())
								{
									getActivity().stopService(new Intent(getActivity(), GpsService.class));
									getCurrentLocation(rlCar, rlBike,rlBicycle,now_);
								}
								else
									DeactivateCurrentShield();
							}
							else
								UTILS.DisplayToast(getActivity(),getResources().getString(R.string.enable_gps));
					}
					else
					{
						showLicenseDialog("Four Wheeled");
					}	
				}
				break;
			case R.id.ivMap:
				{
					// Opens the map screen; it has no effect on the tiles.
					Intent mapActivity = new Intent(getActivity(),GoogleMapActivity.class);
					startActivity(mapActivity);
				}	
				break;
		}
	}

	//region Functions which Change States on DashBoard for Shield's
	
	private void DeactivateCurrentShield() 
	{
		// Sends an "inactive" payload only when the network is up and some vehicle is stored as
		// active. An empty current_activated_vehicle means nothing is active, so no request is
		// sent.
		if(UTILS.isInternetAvailable(getActivity()))
		{
			String current_activated_vehicle = getStringValueFromPreferences("current_activated_vehicle");
			if(!current_activated_vehicle.equals(""))
			{
				String value = getStringValueFromPreferences("device_id");
				JSONObject jObj = new JSONObject();
				try {
					// GpsService is stopped before the request is sent, so it stays stopped even
					// when the server does not confirm the deactivation.
					getActivity().stopService(new Intent(getActivity(), GpsService.class));
					String now = getStringValueFromPreferences("now_which_vehicle");
					
					jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
					jObj.put("device_token",value);
					// The coordinates are sent as strings, for example "0.0" after
					// DeactivateAllShield has reset them.
					jObj.put("latitude", ""+Latitude);
					jObj.put("longitude", ""+Longitude);
					jObj.put("vehicle_category", now);
					jObj.put("type", "inactive");
					jObj.put("speed", CONSTANCES.currentSpeed);
					jObj.put("range", "50");
					
					jObj.put("user_id", getStringValueFromPreferences("user_id"));
					// The payload uses now_which_vehicle as the category, which can differ from
					// current_activated_vehicle if another tile was tapped last.
					new ChangeStateOnServer(jObj).execute();
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			UTILS.DisplayToast(getActivity(),getResources().getString(R.string.internet_not_available));
		}	
	}
	
	/**
	 * Builds the "active" payload and hands it to UpdateDataToServer. If the device id is empty,
	 * the network is down, or building the payload throws, DeactivateAllShield resets the screen
	 * without any server call.
	 */
	private void UpdateShieldDataOnServer(RelativeLayout rl_1,RelativeLayout rl_2,RelativeLayout rl_3,String vehicleType)
	{
		try
		{
			String value = getStringValueFromPreferences("device_id");
			// The start point is recorded before the request is sent, so it is set even when
			// activation then fails.
			CONSTANCES.StartLatitude = Latitude;
			CONSTANCES.StartLongitude = Longitude;
			
			if(!value.equals("")) 
			{
				JSONObject jObj = new JSONObject();
				
				jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
				jObj.put("device_token",value);
				// When no earlier position is stored, the current one is sent as the previous one.
				// For example, a first activation at 10.0 sends prev_latitude "10.0".
				// UpdateDataToServer then stores "10.0", so a later activation at 10.5 sends
				// prev_latitude "10.0" and latitude "10.5".
				if(!getStringValueFromPreferences("previous_latitude").equals(""))
					jObj.put("prev_latitude", getStringValueFromPreferences("previous_latitude"));
				else
					jObj.put("prev_latitude", ""+Latitude);
				
				if(!getStringValueFromPreferences("previous_longitude").equals(""))
					jObj.put("prev_longitude", getStringValueFromPreferences("previous_longitude"));
				else
					jObj.put("prev_longitude", ""+Longitude);
				
				jObj.put("latitude", ""+Latitude);
				jObj.put("longitude", ""+Longitude);
				jObj.put("vehicle_category", vehicleType);
				jObj.put("type", "active");
				jObj.put("speed", CONSTANCES.currentSpeed);
				
				jObj.put("user_id", getStringValueFromPreferences("user_id"));
				jObj.put("range", "50");
				
				if(UTILS.isInternetAvailable(getActivity()))
					new UpdateDataToServer(rl_1,rl_2,rl_3,jObj,vehicleType).execute();
				else
				{
					// Reopens the gate before the local reset so later broadcasts can try again;
					// DeactivateAllShield sets the same flag.
					CONSTANCES.isWebServiceCallDone = true;
					DeactivateAllShield();
					UTILS.showNetworkAlertDialog(getActivity());
				}
			}
			else
			{
				CONSTANCES.isWebServiceCallDone = true;
				DeactivateAllShield();
			}	
		}
		catch (Exception e) 
		{
			CONSTANCES.isWebServiceCallDone = true;
			DeactivateAllShield();
		}
	}
	
	/**
	 * Uses the last stored coordinate strings rather than asking the location provider. If either
	 * string is empty, nothing happens: no request is sent and the tiles are unchanged. Otherwise
	 * both strings are parsed with Double.valueOf into the static fields.
	 */
	private void getCurrentLocation(RelativeLayout rl_1,RelativeLayout rl_2,RelativeLayout rl_3,String vehicleType)
	{
		String latitude_ = getStringValueFromPreferences("current_latitude");
		String longitude_ = getStringValueFromPreferences("current_longitude");
		
		if(!latitude_.equals("") && !longitude_.equals(""))
		{
			Latitude  = Double.valueOf(latitude_);
			Longitude = Double.valueOf(longitude_);
			
			UpdateShieldDataOnServer(rl_1,rl_2,rl_3,vehicleType);
		}	
	}
	
	/**
	 * Resets everything locally without contacting the server. It stops GpsService, unregisters
	 * the host's IM receiver, clears the active vehicle and the activation flag, unselects and
	 * enables all four tiles, zeroes the coordinates and reopens the gate.
	 */
	private void DeactivateAllShield() 
	{
		getActivity().stopService(new Intent(getActivity(), GpsService.class));
		((NewHomeActivity)getActivity()).UnRegisterReceiverForIMService();
		
		storeStringValueInPreferences("current_activated_vehicle", "");
		storeBooleanValueInPreferences("is_shield_activate", false);
		
		rlBicycle.setSelected(false);
		rlBike.setSelected(false);
		rlCar.setSelected(false);
		rlTaxi.setSelected(false);
		
		rlBicycle.setEnabled(true);
		rlBike.setEnabled(true);
		rlCar.setEnabled(true);
		rlTaxi.setEnabled(true);
		
		Latitude = 0;
		Longitude = 0;
		CONSTANCES.isWebServiceCallDone = true;
	}
	
	//endregion
	
	//region Api Call
	
	private class ChangeStateOnServer extends AsyncTask<String, Integer, String> 
	{
		/**
		 * Dismissed by a 500 ms CountDownTimer after the result arrives, not right away.
		 */
		private ProgressDialog progressDialog;
		private JSONObject response, jPostObject;
		/**
		 * Stays empty when the request or the response parsing throws; onPostExecute then shows
		 * nothing.
		 */
		private String status = "";

		/**
		 * Sends the deactivation payload built by DeactivateCurrentShield and, on status "1",
		 * clears the stored activation and resets the tiles.
		 */
		public ChangeStateOnServer(JSONObject obj) 
		{
			jPostObject = obj;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Not cancelable, so the user cannot interact with the screen until the dialog is
			// dismissed in onPostExecute.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.deactivating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) 
		{
			try
			{
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("data",jPostObject.toString()));
		        
		        // The whole JSON payload travels as a single form field named "data" in a POST
		        // request.
		        response = WebAPIRequest.makeJsonObjHttpRequest("https://admin.server.example/api/RegistrationNew/detectLocation","POST", params);
		        status   = response.getString("status");
		        
		        // The stored activation is cleared here, on the background thread, before
		        // onPostExecute updates the views.
		        if(status.equals("1"))
		        {
		        	storeStringValueInPreferences("current_activated_vehicle", "");
		        	storeBooleanValueInPreferences("is_shield_activate", false);
		        }
			}
			catch (Exception e) 
			{
				UTILS.Log_e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) 
		{
			// The 500 ms total and 100 ms ticks only delay dismissal; onTick does nothing.
			CountDownTimer countDownTimer = new CountDownTimer(500, 100) {

				public void onTick(long arg0) {
				}

				public void onFinish() {
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			};
			countDownTimer.start();
			try 
			{
				// With an empty status there is no toast and the tiles stay as they were, even
				// though GpsService has already been stopped.
				if(!status.equals(""))
				{
					if (status.equals("1")) 
					{
						// Resets both counters to 0 on a confirmed deactivation.
						storeIntegerValueInPreferences("on_desk_counter", 0);
						storeIntegerValueInPreferences("deactivate_counter", 0);
						getActivity().stopService(new Intent(getActivity(), GpsService.class));
						((NewHomeActivity)getActivity()).UnRegisterReceiverForIMService();
						
						rlBicycle.setSelected(false);
						rlBike.setSelected(false);
						rlCar.setSelected(false);
						rlTaxi.setSelected(false);
						
						rlBicycle.setEnabled(true);
						rlBike.setEnabled(true);
						rlCar.setEnabled(true);
						rlTaxi.setEnabled(true);
						
						UTILS.DisplayToast(getActivity(),getResources().getString(R.string.shield_deactivated));
					}
					else
					{
						UTILS.DisplayToast(getActivity(),getResources().getString(R.string.shield_deactivated_failed));
					}
				}
			} 
			catch (Exception e) 
			{
				UTILS.Log_e(TAG, e.toString());
			}
		}

	}
	
	/**
	 * Sends the activation payload and applies the result: on status "1" it selects rl_1, disables
	 * rl_2 and rl_3, starts GpsService and may show alerts; any other non-empty status triggers
	 * DeactivateAllShield.
	 */
	private class UpdateDataToServer extends AsyncTask<String, Integer, String> 
	{
		private RelativeLayout rl_1,rl_2,rl_3;
		private ProgressDialog progressDialog;
		private JSONObject response, jPostObject;
		/**
		 * Stays empty when the request or the parsing fails; onPostExecute then only reopens the
		 * gate.
		 */
		private String status = "";
		private String vehicleType = "";

		public UpdateDataToServer(RelativeLayout rl_1,RelativeLayout rl_2,RelativeLayout rl_3, JSONObject obj,String vehicleType) 
		{
			jPostObject = obj;
			this.rl_1   = rl_1;
			this.rl_2   = rl_2;
			this.rl_3   = rl_3;
			this.vehicleType = vehicleType;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Closes the gate that the broadcast and notification paths check; it is reopened at
			// the end of onPostExecute.
			CONSTANCES.isWebServiceCallDone = false;
			try {
				// This request's coordinates become the prev_ values of the next activation. They
				// are stored before the request is sent, so they update even when this request
				// fails.
				storeStringValueInPreferences("previous_latitude", jPostObject.getString("latitude"));
				storeStringValueInPreferences("previous_longitude", jPostObject.getString("longitude"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.activating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) 
		{
			try
			{
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        params.add(new BasicNameValuePair("data",jPostObject.toString()));
		        
		        response = WebAPIRequest.makeJsonObjHttpRequest("https://admin.server.example/api/RegistrationNew/detectLocation", "POST", params);
		        // A missing "status" key throws, and the exception leaves status empty.
		        status   = response.getString("status");
			}
			catch (Exception e) 
			{
				UTILS.Log_e("Exception",""+e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) 
		{
			CountDownTimer countDownTimer = new CountDownTimer(500, 100) {

				public void onTick(long arg0) {
				}

				public void onFinish() {
					if (progressDialog != null)
						progressDialog.dismiss();
				}
			};
			countDownTimer.start();
			// The fragment may have left its activity while the request was in flight; the
			// result is then dropped.
			if(getActivity() == null)
			{
				CONSTANCES.isWebServiceCallDone = true;
				return;
			}
			// An empty status leaves the tiles unchanged. GpsService, which the caller stopped, is
			// not restarted on this path.
			if(!status.equalsIgnoreCase(""))
			{
				if(status.equals("1"))
				{
					// All three counters start again from 0 for the new activation.
					storeIntegerValueInPreferences("on_desk_counter", 0);
					storeIntegerValueInPreferences("deactivate_counter", 0);
					storeIntegerValueInPreferences("no_of_deactivation_count", 0);
					// Stores the value of now_which_vehicle as it is when the response arrives,
					// not the vehicleType argument.
					String now = getStringValueFromPreferences("now_which_vehicle");
					
					storeStringValueInPreferences("current_activated_vehicle", now);
					
					// The host activity's IM receiver is registered only when that setting is on.
					boolean isIMService = getBooleanValueFromPreferences("setting_im_services_on_off");
					if(isIMService)
						((NewHomeActivity)getActivity()).RegisterReceiverForIMService();
					
					// rl_1 is the tile being activated; the other two are disabled, and so is the
					// fourth tile, which no caller passes.
					rl_1.setSelected(true);
					rl_2.setSelected(false);
					rl_3.setSelected(false);
					
					rl_1.setEnabled(true);
					rl_2.setEnabled(false);
					rl_3.setEnabled(false);
					// Each of these two tiles stays enabled only when it is the one being
					// activated. For a taxi activation, rlCar is neither rl_2 nor rl_3, so it is
					// disabled here.
					rlCar.setEnabled(rl_1 == rlCar);
					rlTaxi.setEnabled(rl_1 == rlTaxi);
					
					storeBooleanValueInPreferences("is_shield_activate", true);
					
					// Only the two four-wheeled categories read alerts from the response. If the
					// Message or Direction arrays are missing, a JSONException skips all alerts,
					// but the service still starts below.
					if(vehicleType.equals("Four Wheeled") || vehicleType.equals("Four Wheeled - Taxi"))
					{
						try 
						{
							JSONArray jMessageArray = response.getJSONArray("Message");
							
							JSONArray jDirectionArray = response.getJSONArray("Direction");
							
							if(jMessageArray.length() > 0)
							{
								boolean isAcoustic = getBooleanValueFromPreferences("setting_acoustic");
								boolean isVisual = getBooleanValueFromPreferences("setting_visual");
								
								// One random id is shared by every acoustic notification raised
								// from this response.
								Random r = new Random();
								int ran = r.nextInt();
								
								if(isAcoustic)
								{
									// is_shield_activate is read again for each message, so the
									// alerts stop once the stored flag turns false.
									for(int i=0;i<jMessageArray.length();i++)
									{
										JSONObject jObj = jMessageArray.getJSONObject(i);
										String message 	= jObj.getString("message");
										UTILS.Log_e(TAG, message);
										
										if(!message.equals(""))
										{
											boolean isShieldActivate = getBooleanValueFromPreferences("is_shield_activate");
											if(isShieldActivate)
												UTILS.generateNotificationAcousticForEightDirection(getActivity(), message,ran);
										}	
									}
								}
								
								if(isVisual)
								{
									for(int i=0;i<jMessageArray.length();i++)
									{
										JSONObject jObj = jMessageArray.getJSONObject(i);
										String message 	= jObj.getString("message");
										
										// Direction is read at the same index as Message. If it
										// has fewer entries, getJSONObject throws, and the
										// remaining visual dialogs are skipped.
										JSONObject jObj1 = jDirectionArray.getJSONObject(i);
										String position 	= jObj1.getString("position");
										if(!message.equals(""))
										{
											// show the Spanish text when the device language is Spanish
											if(Locale.getDefault().getLanguage().equals("es")){
												// Only these two exact English texts, including
												// their trailing space, are replaced; any other
												// message is shown as received.
												if (message.equals("Careful, there is a Bicycle approaching you ")) {
													message = "Cuidado, se acerca una bicicleta";
												} else if (message.equals("Careful, there is a Motorcycle approaching you ")) {
													message = "Cuidado, se acerca una moto";
												}
											}
											boolean isShieldActivate = getBooleanValueFromPreferences("is_shield_activate");
											if(isShieldActivate)
												UTILS.showNotificationDialog(getActivity(),message);
										}	
									}
								}	
							}
						} 
						catch (JSONException e) 
						{
							UTILS.Log_e(TAG, ""+e);
						}
					}
					
					// GpsService starts only after a success status, after the tiles and flags
					// have been updated.
					getActivity().startService(new Intent(getActivity(), GpsService.class));
					
					boolean isAutomatic = getBooleanValueFromPreferences("is_automatic_activation");
					if(isAutomatic)
					{	
						if(!vehicleType.equals("Bicycle") && !vehicleType.equals("Motorcycle")&& !vehicleType.equals("Four Wheeled") && vehicleType.equals("Four Wheeled - Taxi"))
						{
						}
					}
				}
				else
				{
					// Any non-empty status other than "1" counts as a refusal and resets the whole
					// screen locally.
					DeactivateAllShield();
				}
			}	
			CONSTANCES.isWebServiceCallDone = true;
		}
	}
	
	//endregion
	
	//region License Dialog
	private String readText() 
	{
    	// Copies the raw license resource one byte at a time into memory. toString decodes it with
    	// the platform default charset. On an IOException, whatever was read so far is returned.
    	InputStream inputStream = getResources().openRawResource(R.raw.license_agreement);
    	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	
    	int content;

    	try
    	{
    	    while ((content = inputStream.read()) != -1) 
    	    {
    	        outputStream.write(content);
    	    }
    	    
    	    inputStream.close();
    	} 
    	catch (IOException e)
    	{
    	    e.printStackTrace();
    	}
    	
		return outputStream.toString();
	}
	
	/**
	 * After OK stores is_license_shown, the matching tile's performClick runs onClick again, now
	 * past the license gate. The dialog is cancelable, and cancelling leaves the flag false, so
	 * the next tap shows it again.
	 */
	private void showLicenseDialog(final String veh)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(readText())
		.setTitle(getString(R.string.terms_and_agreement))
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener(){
		
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				storeBooleanValueInPreferences("is_license_shown", true);
				if(veh.equals("Bicycle"))
					rlBicycle.performClick();
				else if(veh.equals("Motorcycle"))
					rlBike.performClick();
				else if(veh.equals("Four Wheeled"))
					rlCar.performClick();
				else if(veh.equals("Four Wheeled - Taxi"))
					rlTaxi.performClick();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		// The message view is looked up after show(), once the dialog has built its content, and
		// its text is shrunk to fit the long license.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);	
		messageText.setTextSize(10);
	}
	
	//endregion
	
	//region Indiegogo Dialog
	private void showIndiegogoDialog(String title)
	{
		// Both buttons store the same shown flag, but dismissing the dialog with back leaves it
		// unset. The positive button also opens the campaign page with ACTION_VIEW.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Please check our Indiegogo campaign and give us a hand!")
		.setCancelable(true)
		.setPositiveButton("Sure, let's see!", new DialogInterface.OnClickListener(){
		
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				storeBooleanValueInPreferences("is_indiegogo_shown", true);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://campaign.example/indiegogo"));
				startActivity(browserIntent);
			}
		})
		.setNegativeButton("No, thanks", new DialogInterface.OnClickListener(){
		
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				storeBooleanValueInPreferences("is_indiegogo_shown", true);
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
		
		// The message view and buttons are styled after show(), since they are looked up from the
		// shown dialog.
		TextView messageText = (TextView)alert.findViewById(android.R.id.message);	
		messageText.setTextSize(25);
		messageText.setGravity(Gravity.CENTER);
		
		// button1 is the positive button and button2 the negative one.
		Button btnPositive = (Button)alert.findViewById(android.R.id.button1);
		btnPositive.setTextSize(20);
		btnPositive.setTextColor(getResources().getColor(R.color.white));
		btnPositive.setBackgroundColor(getResources().getColor(R.color.IndiegogoPink));
		
		Button btnNegative = (Button)alert.findViewById(android.R.id.button2);
		btnNegative.setTextSize(20);
		btnNegative.setTextColor(getResources().getColor(R.color.white));
		btnNegative.setBackgroundColor(getResources().getColor(R.color.IndiegogoGray));
	}
	
	//endregion

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}
	
	//region Shared Preference Implementation
	@Override
	public SharedPreferences getPreferences() 
	{
		// Every preference in this class lives in one private file opened through the application
		// context. The fragment must be attached, because getActivity supplies the context.
		return getActivity().getApplicationContext().getSharedPreferences("SP_BIKE_SHIELD",Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() 
	{
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(String key, String value) 
	{
		// commit writes synchronously on the calling thread, which is the background thread when
		// ChangeStateOnServer uses it.
		editPreferences().putString(key, value).commit();
	}

	@Override
	public String getStringValueFromPreferences(String key) 
	{
		// Returns "" for a missing key, which is what the many empty-string checks above rely on.
		return getPreferences().getString(key,"");
	}

	@Override
	public void storeBooleanValueInPreferences(String key, boolean value) 
	{
		editPreferences().putBoolean(key, value).commit();
	}

	@Override
	public boolean getBooleanValueFromPreferences(String key) 
	{
		// Returns false for a missing key, so the license and setting flags start off until they
		// are stored.
		return getPreferences().getBoolean(key, false);
	}

	@Override
	public void storeIntegerValueInPreferences(String key, int value) 
	{
		editPreferences().putInt(key, value).commit();
	}

	@Override
	public int getIntegerValueFromPreferences(String key) 
	{
		// Returns 0 for a missing key, the same value the async tasks store when they reset the
		// counters.
		return getPreferences().getInt(key, 0);
	}
	
	@Override
	public void storeFloatValueInPreferences(String key, float value) 
	{
		editPreferences().putFloat(key, value).commit();
	}
	
	@Override
	public float getFloatValueFromPreferences(String key) 
	{
		return getPreferences().getFloat(key,0f);
	}
	//endregion
}
