/*
 * Runs the main screen: six drawer rows each swap a fragment into the frame container, and a
 * custom action bar shows a title, a profile picture and a sign-out button that fragments adjust
 * through public setters. All settings go through the PreferenceManager methods, which use one
 * private SharedPreferences file for login, shield, vehicle and profile-image values. onResume
 * checks GPS, starts the shared Positioning and the speed service, and restores flags that onPause
 * saved. MSG_NEW_SPEED messages on the static handler read the speed and store it as rounded mph
 * in CONSTANCES.currentSpeed. Sign-out asks for confirmation, calls the logout endpoint in the
 * background, and on success clears the session and opens LoginActivity.
 */
package com.zenlemex.app2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlemex.app.background.services.GpsService;
import com.zenlemex.app.constances.CONSTANCES;
import com.zenlemex.app.constances.DeactivateIMServiceBroadcast;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.custom.CircleImageView;
import com.zenlemex.app.custom.speedometer.MyService;
import com.zenlemex.app.custom.speedometer.Positioning;
import com.zenlemex.app.imageloader.ImageLoader;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.zenlemex.app.twitter.TwitterApp;
import com.calnora.app.R;
import com.facebook.Session;

import org.json.JSONObject;

public class NewHomeActivity extends ActionBarActivity implements View.OnClickListener, PreferenceManager {

	private final String TAG = "NewHomeActivity";

	private Context mContext;
	/**
	 * Drawer rows; onClick keeps exactly one of them selected, and initialization starts with home
	 * selected. Being static, they hold the views of the most recently created instance.
	 */
	public static RelativeLayout ll_slide_menu_home, ll_slide_menu_profile, ll_slide_menu_share, ll_slide_menu_settings,
			ll_slide_menu_about, ll_slide_menu_promos;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout sliderMenu;
	private TextView txtName;
	private ImageView ivProfilePic,ivSignOut;
	private CircleImageView ivProfilePicAb;
	private TextView title;
	private LinearLayout linear_Navigation;

	private ImageLoader imageLoader;

	/**
	 * Indicator views, one per drawer row; onClick makes only the chosen one VISIBLE and sets the
	 * rest INVISIBLE, so the layout space is kept.
	 */
	public static View viewDashBoard, viewProfile, viewSettings, viewShare, viewAboutUs, viewPromos;
	private ViewGroup actionBarLayout;

	private IntentFilter filter;
	private DeactivateIMServiceBroadcast receiver;
	/**
	 * Guards registration so register and unregister each run at most once in turn; unregistering
	 * a receiver that is not registered would throw IllegalArgumentException.
	 */
	private boolean isReceiverRegistered;
	/**
	 * Read from the launching intent; when true, the first HomeFragment gets a
	 * from_custom_notification argument.
	 */
	private boolean hasReceivedNotification;
	private TwitterApp twitterApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_home);
		// The screen stays on only while this window is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initialization();
	}

	@Override
	protected void onStop() {
		UTILS.Log_e(TAG, "onStop");
		// is_app_is_on is true from onResume until onStop or back press, so it records whether
		// this screen is in the foreground.
		storeBooleanValueInPreferences("is_app_is_on", false);
		super.onStop();
	}

	/**
	 * Method to initialize views
	 */
	private void initialization() {
		mContext = NewHomeActivity.this;

		hasReceivedNotification = getIntent().getBooleanExtra("from_custom_notification", false);

		// The filter covers call-state changes and incoming SMS; it is only built here and is used
		// when RegisterReceiverForIMService runs.
		filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		receiver = new DeactivateIMServiceBroadcast();

		imageLoader = new ImageLoader(mContext);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		sliderMenu = (RelativeLayout) findViewById(R.id.sliderMenu);

		txtName = (TextView) findViewById(R.id.txtName);
		// Shows an empty name when no username is stored, because string reads default to "".
		txtName.setText(getStringValueFromPreferences("username"));

		ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);

		ll_slide_menu_home = (RelativeLayout) findViewById(R.id.ll_slide_menu_home);
		ll_slide_menu_home.setOnClickListener(this);
		// Home is the first fragment shown, so its row starts selected to match displayView(0)
		// below.
		ll_slide_menu_home.setSelected(true);

		ll_slide_menu_profile = (RelativeLayout) findViewById(R.id.ll_slide_menu_profile);
		ll_slide_menu_profile.setOnClickListener(this);

		ll_slide_menu_settings = (RelativeLayout) findViewById(R.id.ll_slide_menu_settings);
		ll_slide_menu_settings.setOnClickListener(this);

		ll_slide_menu_share = (RelativeLayout) findViewById(R.id.ll_slide_menu_share);
		ll_slide_menu_share.setOnClickListener(this);

		ll_slide_menu_about = (RelativeLayout) findViewById(R.id.ll_slide_menu_about);
		ll_slide_menu_about.setOnClickListener(this);

		ll_slide_menu_promos = (RelativeLayout) findViewById(R.id.ll_slide_menu_promos);
		ll_slide_menu_promos.setOnClickListener(this);

		viewDashBoard = findViewById(R.id.viewDashBoard);
		viewProfile = findViewById(R.id.viewProfile);
		viewSettings = findViewById(R.id.viewSettings);
		viewShare = findViewById(R.id.viewShare);
		viewPromos = findViewById(R.id.viewPromos);
		viewAboutUs = findViewById(R.id.viewAboutUs);

		String imageUrl = getStringValueFromPreferences("profile_image");
		imageLoader.DisplayImage(imageUrl, ivProfilePic);

		// Inflated with a null parent, so the second setCustomView call supplies MATCH_PARENT
		// params explicitly and replaces the first call's layout.
		actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar, null);
		getSupportActionBar().setCustomView(actionBarLayout);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(actionBarLayout,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ivProfilePicAb = (CircleImageView) actionBarLayout.findViewById(R.id.ivProfilePicAb);
		imageLoader.DisplayImage(imageUrl, ivProfilePicAb);

		ivSignOut = (ImageView) actionBarLayout.findViewById(R.id.ivSignOut);
		ivSignOut.setOnClickListener(this);

		title = (TextView) actionBarLayout.findViewById(R.id.title);
		linear_Navigation = (LinearLayout) actionBarLayout.findViewById(R.id.linear_Navigation);
		linear_Navigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the drawer. Before opening, it reloads both pictures from the stored URL
				// so that a change made elsewhere shows up.
				if (mDrawerLayout.isDrawerVisible(sliderMenu)) {
					mDrawerLayout.closeDrawer(sliderMenu);
				} else {
					String imageUrl = getStringValueFromPreferences("profile_image");
					imageLoader.DisplayImage(imageUrl, ivProfilePic);
					imageLoader.DisplayImage(imageUrl, ivProfilePicAb);
					mDrawerLayout.openDrawer(sliderMenu);
				}
			}
		});

		// Fragments call setActionBarTitle and the visibility setters, which use the action-bar
		// views bound above.
		displayView(0);

		// Used here only to reset the access token on a successful logout.
		twitterApp = new TwitterApp(mContext, getResources().getString(R.string.twitter_consumer_key),
				getResources().getString(R.string.twitter_consumer_secret_key));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called by fragments while they create their views; title is bound in initialization.
	 */
	public void setActionBarTitle(String actionBarTitle) {
		title.setText(actionBarTitle);
	}

	public void setProfilePic() {
		String imageUrl = getStringValueFromPreferences("profile_image");
		imageLoader.DisplayImage(imageUrl, ivProfilePic);
		imageLoader.DisplayImage(imageUrl, ivProfilePicAb);
	}

	@Override
	public void onBackPressed() {
		// While the shield flag is set, back only shows a toast and the activity stays. Otherwise
		// it clears the foreground flag and the stored previous coordinates (as "") and then
		// finishes.
		boolean isShieldActivated = getBooleanValueFromPreferences("is_shield_activate");
		if (!isShieldActivated) {
			storeBooleanValueInPreferences("is_app_is_on", false);
			storeStringValueInPreferences("previous_latitude", "");
			storeStringValueInPreferences("previous_longitude", "");

			finish();
		} else {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_deactivate_shield));
		}
	}

	/**
	 * Lets fragments swap the content themselves. A null fragment is ignored, and exceptions from
	 * the transaction, such as committing after state is saved, are logged rather than thrown.
	 */
	public void replaceFrag(Fragment fragment) {
		if (fragment != null) {
			try {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
				mDrawerLayout.closeDrawer(sliderMenu);
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
		}
	}

	/**
	 * Method to display a fragment
	 * 
	 * @param position
	 *            int
	 */
	private void displayView(int position) {
		// Positions map to 0 home, 1 profile, 2 settings, 3 share, 4 about and 5 promos; any other
		// value leaves fragment null and changes nothing. onClick passes 5 for promos and 4 for
		// about.
		try {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new HomeFragment();
				try {
					if (hasReceivedNotification) {
						Bundle bun = new Bundle();
						bun.putBoolean("from_custom_notification", true);
						fragment.setArguments(bun);
					}
				} catch (Exception e) {
					return;
				}
				break;
			case 1:
				fragment = new ProfileFragment();
				break;
			case 2:
				fragment = new SettingsFragment();
				break;
			case 3:
				fragment = new ShareFragment();
				break;
			case 4:
				fragment = new AboutUsFragment();
				break;
			case 5:
				fragment = new PromosFragment();
				break;

			default:
				break;
			}

			// The drawer closes only after a replacement has been committed.
			if (fragment != null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();

				mDrawerLayout.closeDrawer(sliderMenu);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSignOut:
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(getResources().getString(R.string.confirm_logout));
			alertbox.setPositiveButton(getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();

							// Logout runs only when a network is available; otherwise a network
							// alert appears and the user stays signed in.
							if (UTILS.isInternetAvailable(mContext)) {
								new LogoutUser().execute();
							} else {
								UTILS.showNetworkAlertDialog(mContext);
							}
						}
					});

			alertbox.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});

			alertbox.show();

			break;

		case R.id.ll_slide_menu_home:

			// Each menu case follows the same pattern: show only its indicator, select only its
			// row, then call displayView with its position.
			viewDashBoard.setVisibility(View.VISIBLE);
			viewProfile.setVisibility(View.INVISIBLE);
			viewSettings.setVisibility(View.INVISIBLE);
			viewShare.setVisibility(View.INVISIBLE);
			viewPromos.setVisibility(View.INVISIBLE);
			viewAboutUs.setVisibility(View.INVISIBLE);
			ll_slide_menu_home.setSelected(true);
			ll_slide_menu_profile.setSelected(false);
			ll_slide_menu_settings.setSelected(false);
			ll_slide_menu_promos.setSelected(false);
			ll_slide_menu_share.setSelected(false);
			ll_slide_menu_about.setSelected(false);

			displayView(0);
			break;

		case R.id.ll_slide_menu_profile:

			viewDashBoard.setVisibility(View.INVISIBLE);
			viewProfile.setVisibility(View.VISIBLE);
			viewSettings.setVisibility(View.INVISIBLE);
			viewShare.setVisibility(View.INVISIBLE);
			viewPromos.setVisibility(View.INVISIBLE);
			viewAboutUs.setVisibility(View.INVISIBLE);
			ll_slide_menu_home.setSelected(false);
			ll_slide_menu_profile.setSelected(true);
			ll_slide_menu_settings.setSelected(false);
			ll_slide_menu_share.setSelected(false);
			ll_slide_menu_promos.setSelected(false);
			ll_slide_menu_about.setSelected(false);

			displayView(1);
			break;

		case R.id.ll_slide_menu_settings:

			viewDashBoard.setVisibility(View.INVISIBLE);
			viewProfile.setVisibility(View.INVISIBLE);
			viewSettings.setVisibility(View.VISIBLE);
			viewShare.setVisibility(View.INVISIBLE);
			viewPromos.setVisibility(View.INVISIBLE);
			viewAboutUs.setVisibility(View.INVISIBLE);
			ll_slide_menu_home.setSelected(false);
			ll_slide_menu_profile.setSelected(false);
			ll_slide_menu_settings.setSelected(true);
			ll_slide_menu_share.setSelected(false);
			ll_slide_menu_promos.setSelected(false);
			ll_slide_menu_about.setSelected(false);

			displayView(2);
			break;

		case R.id.ll_slide_menu_share:

			viewDashBoard.setVisibility(View.INVISIBLE);
			viewProfile.setVisibility(View.INVISIBLE);
			viewSettings.setVisibility(View.INVISIBLE);
			viewShare.setVisibility(View.VISIBLE);
			viewPromos.setVisibility(View.INVISIBLE);
			viewAboutUs.setVisibility(View.INVISIBLE);
			ll_slide_menu_home.setSelected(false);
			ll_slide_menu_profile.setSelected(false);
			ll_slide_menu_settings.setSelected(false);
			ll_slide_menu_share.setSelected(true);
			ll_slide_menu_promos.setSelected(false);
			ll_slide_menu_about.setSelected(false);

			displayView(3);
			break;
		case R.id.ll_slide_menu_promos:

			viewDashBoard.setVisibility(View.INVISIBLE);
			viewProfile.setVisibility(View.INVISIBLE);
			viewSettings.setVisibility(View.INVISIBLE);
			viewShare.setVisibility(View.INVISIBLE);
			viewPromos.setVisibility(View.VISIBLE);
			viewAboutUs.setVisibility(View.INVISIBLE);
			ll_slide_menu_home.setSelected(false);
			ll_slide_menu_profile.setSelected(false);
			ll_slide_menu_settings.setSelected(false);
			ll_slide_menu_share.setSelected(false);
			ll_slide_menu_promos.setSelected(true);
			ll_slide_menu_about.setSelected(false);

			displayView(5);
			break;
		case R.id.ll_slide_menu_about:

			viewDashBoard.setVisibility(View.INVISIBLE);
			viewProfile.setVisibility(View.INVISIBLE);
			viewSettings.setVisibility(View.INVISIBLE);
			viewShare.setVisibility(View.INVISIBLE);
			viewPromos.setVisibility(View.INVISIBLE);
			viewAboutUs.setVisibility(View.VISIBLE);
			ll_slide_menu_home.setSelected(false);
			ll_slide_menu_profile.setSelected(false);
			ll_slide_menu_settings.setSelected(false);
			ll_slide_menu_share.setSelected(false);
			ll_slide_menu_promos.setSelected(false);
			ll_slide_menu_about.setSelected(true);

			displayView(4);
			break;

		default:
			break;
		}
	}

	/**
	 * Method to show or hide the action bar profile picture
	 * 
	 * @param visibility
	 *            int
	 */
	public void setProfilePicVisibility(int visibility) {
		ivProfilePicAb.setVisibility(visibility);
	}
	
	/**
	 * Method to show or hide the sign out button
	 * 
	 * @param visibility
	 *            int
	 */
	public void setSignOutButtonVisibility(int visibility) {
		ivSignOut.setVisibility(visibility);
	}

	/**
	 * doInBackground returns null, so the server's status and data are kept in fields that
	 * onPostExecute reads.
	 */
	private class LogoutUser extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private String response, status, data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getResources().getString(R.string.loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// user_id from preferences is appended as the query parameter; an unset id is sent
				// as an empty value.
				response = WebAPIRequest.GetDataFromServer(
						"https://api.service.example/api/RegistrationNew/logout?user_id="
								+ getStringValueFromPreferences("user_id"), "GET");
				// A failure in the request or the JSON parsing is only logged and leaves status
				// and data null.
				JSONObject jObj = new JSONObject(response);

				status = jObj.getString("status");
				data = jObj.getString("data");
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();

			// Shows the server's data text, which is null if the request failed.
			UTILS.DisplayToast(mContext, data);

			// Only status "1" signs out: it stops GpsService, clears the login, vehicle and shield
			// values, resets the Twitter token, closes the Facebook session, then opens
			// LoginActivity and finishes. With any other status the user stays here once the
			// dialog is dismissed.
			if ("1".equals(status)) {
				stopService(new Intent(mContext, GpsService.class));
				storeBooleanValueInPreferences("user_loged_in", false);
				storeStringValueInPreferences("current_activated_vehicle", "");
				storeStringValueInPreferences("now_which_vehicle", "");
				storeBooleanValueInPreferences("is_shield_activate", false);
				twitterApp.resetAccessToken();
				// The Facebook session is closed only if one exists; the active session is set to
				// null in both cases.
				if (Session.getActiveSession() != null)
					Session.getActiveSession().closeAndClearTokenInformation();
				Session.setActiveSession(null);
				startActivity(new Intent(mContext, LoginActivity.class));
				finish();
			}
		}
	}

	/**
	 * Registers the receiver for phone state and incoming SMS events
	 */
	public void RegisterReceiverForIMService() {
		if (!isReceiverRegistered) {
			registerReceiver(receiver, filter);
			isReceiverRegistered = true;
		}
	}

	/**
	 * Unregisters the receiver for phone state and incoming SMS events
	 */
	public void UnRegisterReceiverForIMService() {
		if (isReceiverRegistered) {
			unregisterReceiver(receiver);
			// After unregistering, the receiver is asked to restore the ringer mode, which it may
			// have changed.
			receiver.restoreRingerMode(this);
			isReceiverRegistered = false;
		}
	}

	@Override
	public SharedPreferences getPreferences() {
		// Every preference method in this class reads or writes this one private file.
		return getSharedPreferences("SP_BIKE_SHIELD", Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(final String Key, final String Value) {
		// commit() writes synchronously, so the value is persisted when the call returns.
		editPreferences().putString(Key, Value).commit();
	}

	@Override
	public String getStringValueFromPreferences(final String Key) {
		// Missing keys read as "" here, false for booleans, and 0 for ints and floats.
		return getPreferences().getString(Key, "");

	}

	@Override
	public void storeBooleanValueInPreferences(final String Key, final boolean Value) {
		editPreferences().putBoolean(Key, Value).commit();
	}

	@Override
	public boolean getBooleanValueFromPreferences(final String Key) {
		return getPreferences().getBoolean(Key, false);
	}

	@Override
	public void storeIntegerValueInPreferences(final String Key, final int Value) {
		editPreferences().putInt(Key, Value).commit();

	}

	@Override
	public int getIntegerValueFromPreferences(final String Key) {
		return getPreferences().getInt(Key, 0);
	}

	@Override
	public void storeFloatValueInPreferences(final String Key, final float Value) {
		editPreferences().putFloat(Key, Value).commit();
	}

	@Override
	public float getFloatValueFromPreferences(final String Key) {
		return getPreferences().getFloat(Key, 0);
	}

	/**
	 * Static, so one Positioning outlives activity recreation and is reachable from the static
	 * UpdateSpeedTv.
	 */
	public static Positioning mPositioning;
	private static boolean mIsStarted = false;
	private static boolean mIsLocationSettingsLaunched = false;

	/*
	 * Save the latest speed value
	 */
	private static double mSpeed = -1;
	/**
	 * Set true when a speed message arrives and false again once the speed text is stored.
	 */
	public static boolean isRunning = false;

	/**
	 * mSpeed uses -1 to mean that no speed has been read yet.
	 */
	private void SetSpeed(double Speed) {
		mSpeed = Speed;
	}

	private double GetSpeed() {
		return mSpeed;
	}

	public static final int MSG_NEW_SPEED = 10;

	/**
	 * Only messages with what == MSG_NEW_SPEED trigger a speed read; all others are ignored.
	 */
	@SuppressLint("HandlerLeak")
	public static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEW_SPEED:
				isRunning = true;
				UpdateSpeedTv();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		storeBooleanValueInPreferences("is_app_is_on", true);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// If GPS is off, a dialog offers to open the location settings or to close this screen.
		boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (statusOfGPS) {
			// One Positioning serves every resume, so a resume does not add another listener.
			if (mPositioning == null)
				mPositioning = new Positioning(getApplicationContext(), 0);
			// The service is started on every resume; repeated starts of a running service only
			// deliver another start command.
			startService(new Intent(getApplicationContext(), MyService.class));

			// Restores flags that onPause saved. If the location settings had been launched, the
			// screen counts as started and the flag is cleared, and onPause then saves it as
			// false.
			mIsStarted = getBooleanValueFromPreferences("IsStarted");

			mIsLocationSettingsLaunched = getBooleanValueFromPreferences("IsLocationSettingsLaunched");
			if (mIsLocationSettingsLaunched) {
				mIsStarted = true;
				mIsLocationSettingsLaunched = false;
			}

			mPositioning.StartPositioning();

			GetSpeed();
			// When a speed has been read before, the stored text is refreshed from the static
			// value at once.
			if (mSpeed != -1) {
				SetSpeedText();
			}
		} else {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage(getResources().getString(R.string.enable_gps));
			// After the user returns from the location settings, onResume runs again and re-checks
			// GPS.
			alertbox.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});

			alertbox.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
					// Declining to enable GPS finishes this screen.
					finish();
				}
			});

			alertbox.show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Persists both flags so the next onResume can restore them.
		storeBooleanValueInPreferences("IsStarted", mIsStarted);
		storeBooleanValueInPreferences("IsLocationSettingsLaunched", mIsLocationSettingsLaunched);
		// Save the latest speed value in order to recover it later
		SetSpeed(mSpeed);
	}

	/**
	 * Converts m/s to mph and rounds. For example, 10 m/s × 2.2369362920544 ≈ 22.37, which rounds
	 * to 22 and is stored as "22".
	 */
	private static void SetSpeedText() {
		// m/s to mph
		int SpeedRounded = (int) Math.round(mSpeed * 2.2369362920544);
		CONSTANCES.currentSpeed = String.valueOf(SpeedRounded);
		isRunning = false;

	}

	/**
	 * Reads the latest speed and stores it when valid
	 */
	public static void UpdateSpeedTv() {

		// Speed has changed, read it.
		mSpeed = mPositioning.GetSpeed();

		// mPositioning must already exist from onResume when a speed message arrives. A reading of
		// -1 leaves CONSTANCES.currentSpeed unchanged.
		if (mSpeed != -1) {
			SetSpeedText();
		}
	}
}
