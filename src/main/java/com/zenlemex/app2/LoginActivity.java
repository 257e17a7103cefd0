/*
 * Runs the login screen, which signs the user in with email and password or through Facebook or
 * Twitter, and saves the server's profile and settings in one private SharedPreferences file.
 * onClick sends each button to validation and then to one of four AsyncTask web calls. Each call
 * shows a progress dialog the user cannot cancel, posts a JSON string as the "data" form field in
 * doInBackground, and reports back in onPostExecute. The social paths first fill AuthType,
 * userName, userGender and userEmail, which CheckSocialLogin hands to RegistrationActivity when
 * the server answers status "0". Status "1" from either login call saves the profile, opens
 * NewHomeActivity and finishes this activity.
 */
package com.zenlemex.app2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.zenlemex.app.twitter.TwitterApp;
import com.calnora.app.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements PreferenceManager itself, so the activity and its inner tasks read and write the
 * "SP_BIKE_SHIELD" file through the methods at the end of the class, and every write is committed
 * right away.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener,PreferenceManager {

	/**
	 * Used only as the tag for UTILS.Log_e when a background call fails.
	 */
	private final String TAG = "LoginActivity";
	/**
	 * Built in initialization from the consumer key strings, with tweetListener attached so the
	 * result of authorize comes back to this class.
	 */
	private TwitterApp twitterApp;
	private ImageView ivLoginWithFb;
	private ImageView ivLoginWithTwitter;
	private EditText edtEmailAddress;
	private EditText edtPassword;
	private Button btnLogin;
	private TextView txtCreateAccount;
	private TextView txtChangePassword;
	private TextView txtForgotPassword;
	private Context mContext;
	/**
	 * Remember-me toggle, read later by UserLogin and CheckSocialLogin to decide is_remember,
	 * user_loged_in and whether the password is kept. onResume turns it back on every time the
	 * screen returns.
	 */
	private ToggleButton tglCheckBox;

	/**
	 * These social-login details start as empty strings, so RegistrationActivity gets "" rather
	 * than null for any value a path did not set. The Twitter path sets only AuthType and
	 * userName.
	 */
	private String AuthType = "";
	private String userId = "";
	private String userName="";
	private String userImage="";
	private String userGender="";
	private String userEmail="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden before the layout is set, and initialization must come after
		// setContentView because findViewById needs the inflated views.
		getSupportActionBar().hide();
		setContentView(R.layout.activity_login);
		initialization();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return to the screen, so an earlier uncheck by the user
		// does not survive a pause.
		tglCheckBox.setChecked(true);
	}

	/**
	 * Method for Initialization of View & Widgets, Widgets Listener etc.
	 */
	private void initialization() {

		// Must be set before TwitterApp is built below and before any task is created, because
		// both use mContext.
		mContext = this;

		tglCheckBox = (ToggleButton) findViewById(R.id.tglCheckBox);

		txtCreateAccount = (TextView) findViewById(R.id.txtCreateAccount);
		txtChangePassword = (TextView) findViewById(R.id.txtChangePassword);
		txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);

		txtCreateAccount.setOnClickListener(this);
		txtChangePassword.setOnClickListener(this);
		txtForgotPassword.setOnClickListener(this);

		edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
		edtPassword = (EditText) findViewById(R.id.edtPassword);

		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		ivLoginWithFb = (ImageView) findViewById(R.id.ivLoginWithFb);
		ivLoginWithTwitter = (ImageView) findViewById(R.id.ivLoginWithTwitter);
		ivLoginWithFb.setOnClickListener(this);
		ivLoginWithTwitter.setOnClickListener(this);

		// Key and secret come from string resources; setListener must follow so that authorize
		// reports to tweetListener.
		twitterApp = new TwitterApp(mContext, getResources().getString(R.string.twitter_consumer_key),
				getResources().getString(R.string.twitter_consumer_secret_key));
		twitterApp.setListener(tweetListener);

		// The stored email and password are filled back in only when is_remember is true and the
		// last login was not social; both flags default to false, so a fresh install clears the
		// fields. Example: is_remember true and is_enter_with_social_media true clears the fields,
		// because the social path never stores a password.
		boolean isRemember = getBooleanValueFromPreferences("is_remember");
		boolean isLoginWithSocial = getBooleanValueFromPreferences("is_enter_with_social_media");
		if (isRemember) {
			if (!isLoginWithSocial) {
				edtEmailAddress.setText(getStringValueFromPreferences("email"));
				edtPassword.setText(getStringValueFromPreferences("password"));
			} else {
				edtEmailAddress.setText("");
				edtPassword.setText("");
			}
		} else {
			edtEmailAddress.setText("");
			edtPassword.setText("");
		}
	}

	@Override
	public void onClick(View v) {

		// Every branch hides the soft keyboard first, so no dialog or new screen opens with the
		// keyboard still up.
		switch (v.getId()) {
			case R.id.btnLogin:

				UTILS.hideSoftKeyboard(LoginActivity.this);

				// Connectivity is checked before validation, so with no network the user sees the
				// network alert and no field messages; isValidData shows a toast for the first
				// field that fails.
				if (UTILS.isInternetAvailable(mContext)) {
					if (isValidData()) {
						try {
							JSONObject jObj = new JSONObject();
							// Email and password are trimmed; device_token is the stored
							// "device_id", which is "" if it was never saved, and auth_provider
							// "normal" marks this as a password login.
							jObj.put("email", edtEmailAddress.getText().toString().trim());
							jObj.put("password", edtPassword.getText().toString().trim());
							jObj.put("device_token", getStringValueFromPreferences("device_id"));
							jObj.put("auth_provider", "normal");
							// The whole JSON object goes to UserLogin, which sends its text as the
							// "data" form field.
							new UserLogin(jObj).execute();

						} catch (Exception e) {

						}
					}
				} else {
					UTILS.showNetworkAlertDialog(mContext);
				}

				break;

			case R.id.ivLoginWithFb:

				UTILS.hideSoftKeyboard(LoginActivity.this);

				LoginWithFacebook();

				break;

			case R.id.ivLoginWithTwitter:

				UTILS.hideSoftKeyboard(LoginActivity.this);

				LoginWithTwitter();

				break;

			case R.id.txtCreateAccount:
				UTILS.hideSoftKeyboard(LoginActivity.this);
				// Finishing here means Back from registration does not return to this screen.
				startActivity(new Intent(mContext, RegistrationActivity.class));
				finish();
				break;

			case R.id.txtChangePassword:

				UTILS.hideSoftKeyboard(LoginActivity.this);

				OpenChangePasswordDialog();

				break;

			case R.id.txtForgotPassword:

				UTILS.hideSoftKeyboard(LoginActivity.this);

				OpenForgotPasswordDialog();

				break;

			default:
				break;
		}

	}

	/**
	 * Method for Twitter Authentication
	 */
	private void LoginWithTwitter() {
		// With a saved token the server check starts at once. Otherwise authorize runs, and
		// tweetListener.onComplete later repeats the same three steps. Either way the id sent is
		// whatever "auth_id" is stored in preferences.
		if (twitterApp.hasAccessToken()) {
			UTILS.DisplayToast(mContext, "Connected as: " + twitterApp.getUsername());
			AuthType = "twitter";
			userName=twitterApp.getUsername();
			new CheckSocialLogin(getStringValueFromPreferences("auth_id")).execute();
		} else {

			twitterApp.authorize();

		}

	}

	/**
	 * Method for FacebookAuthentication
	 */
	private void LoginWithFacebook() {

		// Passing true lets the SDK show its login screen; that result comes back through
		// onActivityResult to the active session, and this callback fires on every state change,
		// but only an opened session sends the /me request.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if(state.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {

						@SuppressWarnings({ "static-access", "deprecation" })
						@Override
						public void onCompleted(GraphUser user, Response response)
						{

							// A null user sets nothing and starts no task, so the screen just
							// stays as it is.
							if (user != null)
							{
								AuthType = "facebook";

								userId = user.getId();

								// Saved under the same "auth_id" key that the Twitter path reads.
								storeStringValueInPreferences("auth_id", userId);

								try
								{
									userName = user.getName();
								}
								catch (Exception e)
								{

								}

								try
								{
									// Email and gender are read from the raw map; if a key is
									// absent, get returns null, the toString call throws, and the
									// catch keeps the field's earlier value, which starts as "".
									userEmail = user.asMap().get("email").toString();

								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								try
								{

									userGender = user.asMap().get("gender").toString();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}

								// Also saved under "social_image_url", which CheckSocialLogin
								// reads back for the registration extra instead of using this
								// field.
								userImage = "http://graph.facebook.com/"+user.getId()+"/picture?type=large";

								storeStringValueInPreferences("social_image_url", userImage);

								// The comparison ignores case, so "Male" or "male" becomes the
								// localized R.string.male text. Any other value, including "",
								// passes through unchanged.
								if(userGender.equalsIgnoreCase("male"))
								{
									userGender = getResources().getString(R.string.male);
								}
								else if(userGender.equalsIgnoreCase("female"))
								{
									userGender = getResources().getString(R.string.female);
								}

								Toast.makeText(mContext, "Connected as: " + userName,
										Toast.LENGTH_SHORT).show();

								// Passes the Facebook id directly, not the stored preference, and
								// this id is later forwarded as the auth_id extra.
								new CheckSocialLogin(userId).execute();

							}
						}
					}).executeAsync();
				}
			}
		});
	}

	/**
	 * Method for generate Dialog for change Password
	 */
	private void OpenChangePasswordDialog() {

		// The dialog can be cancelled, has no title, and fills the screen width: the current
		// window attributes are copied, only width and height are overridden, and the result is
		// applied after the content is set.
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_change_password);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		final EditText edtOldPassword = (EditText) dialog.findViewById(R.id.edtOldPassword);
		final EditText edtNewPassword = (EditText) dialog.findViewById(R.id.edtNewPassword);
		final EditText edtRetypeNewPassword = (EditText) dialog.findViewById(R.id.edtRetypeNewPassword);
		Button btnUpdatePassword = (Button) dialog.findViewById(R.id.btnUpdatePassword);

		btnUpdatePassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Order of checks: network, new password not empty, retyped password not empty,
				// then both equal after trimming. The first failure shows a toast and keeps the
				// dialog open.
				if (UTILS.isInternetAvailable(mContext)) {

					if (TextUtils.isEmpty(edtNewPassword.getText().toString().trim())) {
						UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_new_password));
					} else if (TextUtils.isEmpty(edtRetypeNewPassword.getText().toString().trim())) {
						UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_confirm_new_password));
					} else if (!(edtNewPassword.getText().toString().trim().equals(edtRetypeNewPassword.getText().toString().trim()))) {
						UTILS.DisplayToast(mContext, getResources().getString(R.string.both_password_doesnt_match));
					} else {
						// The dialog is dismissed before the task starts, so the task's progress
						// dialog takes its place.
						dialog.dismiss();

						String newPassword = edtNewPassword.getText().toString().trim();
						new ChangePassWord(edtOldPassword.getText().toString().trim(), newPassword).execute();
					}
				} else {
					UTILS.showNetworkAlertDialog(mContext);
				}
			}
		});

		dialog.show();

	}

	/**
	 * Method for generate Dialog for forgot Password
	 */
	private void OpenForgotPasswordDialog() {

		// Built the same way as the change-password dialog: cancelable, no title, full width and
		// wrapped height.
		final Dialog dialog = new Dialog(mContext);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_forgot_password);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);

		final EditText edtEnterEmailAddress = (EditText) dialog.findViewById(R.id.edtEnterEmailAddress);
		edtEnterEmailAddress.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		Button btnForgotPassword = (Button) dialog.findViewById(R.id.btnForgotPassword);

		btnForgotPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Emptiness is checked before the network, so an empty field shows the same
				// valid-email message as a badly formed address, even when offline.
				if (TextUtils.isEmpty(edtEnterEmailAddress.getText().toString().trim())) {

					UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_email_valid));

				} else {

					String forgotPass = edtEnterEmailAddress.getText().toString().trim();

					if (UTILS.isInternetAvailable(mContext)) {
						if (!UTILS.checkEmail(forgotPass)) {

							UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_email_valid));
						} else {
							dialog.dismiss();
							new ForgotPassword(forgotPass).execute();
						}

					} else {
						UTILS.showNetworkAlertDialog(mContext);
					}

				}
			}
		});

		dialog.show();
	}

	/**
	 * Method for change Password Web Call
	 */

	private class ChangePassWord extends AsyncTask<String, String, String> {

		/**
		 * Created when the task object is built, so it belongs to the activity that built it;
		 * onPostExecute always dismisses it.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private JSONObject response;
		private String data;
		private String oldPassword;
		private String newPassword;

		public ChangePassWord(String oldPass, String newPass) {
			this.oldPassword = oldPass;
			this.newPassword = newPass;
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
				JSONObject jObj = new JSONObject();
				// "user_id" is written by a successful login; without one, the stored default ""
				// is sent.
				jObj.put("user_id", getStringValueFromPreferences("user_id"));
				jObj.put("oldpassword", oldPassword);
				jObj.put("newpassword", newPassword);
				params.add(new BasicNameValuePair("data", jObj.toString()));

				response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.portal.example/api/RegistrationNew/ChangePassword", "POST", params);
				// data ends up holding either the server's "data" text or the retry message, and
				// onPostExecute shows whichever it is. The null return value is never used.
				data = response.getString("data");

			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
				data = getResources().getString(R.string.please_try_again);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressDialog.dismiss();
			// The same toast appears for success and failure; only the text differs.
			UTILS.DisplayToast(mContext, data);
		}
	}

	/**
	 * Method for Forgot Password Web Call
	 */

	private class ForgotPassword extends AsyncTask<String, String, String> {

		/**
		 * Same pattern as ChangePassWord, with only the email in the request.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private JSONObject response;
		private String data;
		private String currentEmailAddress;

		public ForgotPassword(String email) {
			this.currentEmailAddress = email;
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
				JSONObject jObj = new JSONObject();
				jObj.put("email", currentEmailAddress);

				params.add(new BasicNameValuePair("data", jObj.toString()));

				response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.portal.example/api/RegistrationNew/Forgotpassword", "POST", params);
				// On success or on a server-side refusal, the server's own "data" text is what the
				// user sees.
				data = response.getString("data");

			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
				data = getResources().getString(R.string.please_try_again);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressDialog.dismiss();
			UTILS.DisplayToast(mContext, data);
		}
	}

	/**
	 * Method for Data Validations
	 */
	private boolean isValidData() {
		// Fields are checked in screen order and only the first failure shows a toast; true means
		// the request may be sent.
		boolean isValid = false;
		if (TextUtils.isEmpty(edtEmailAddress.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_email));
		} else if (!UTILS.checkEmail(edtEmailAddress.getText().toString())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_email_valid));
		} else if (TextUtils.isEmpty(edtPassword.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_password));
		} else {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Method for User Login Web Call
	 */

	private class UserLogin extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private JSONObject response;
		/**
		 * status and data start as "", so the equals calls in onPostExecute never meet null even
		 * if the request fails early.
		 */
		private String status = "";
		private String data = "";
		private JSONObject jPostObject;

		public UserLogin(JSONObject obj) {
			this.jPostObject = obj;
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
				response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.portal.example/api/RegistrationNew/CheckUserLogin", "POST", params);

				// Only status "1" counts as success. data is first read as text; on success the
				// same key holds an object, which getString turns into its JSON text, and on
				// failure it is the server's message shown later.
				status = response.getString("status");
				data = response.getString("data");

				if (status.equals("1")) {

					// Records a password login, so initialization will refill the stored email and
					// password next time if remember-me is on.
					storeBooleanValueInPreferences("is_enter_with_social_media", false);

					// Saves the toggle as is_remember; initialization reads it when the screen is
					// next built.
					if (tglCheckBox.isChecked()) {
						storeBooleanValueInPreferences("is_remember", true);
					} else {
						storeBooleanValueInPreferences("is_remember", false);
					}

					// Each field is required: a missing key throws JSONException, and the catch
					// below turns the attempt into a failure after the earlier preference writes
					// in this block have already been committed.
					JSONObject jData = response.getJSONObject("data");

					String acoustic_notification = jData.getString("acoustic_notification");
					String profile_image = jData.getString("profile_image");

					storeStringValueInPreferences("profile_image", profile_image);

					String username = jData.getString("username");

					storeStringValueInPreferences("username", username);

					String email = jData.getString("email");
					String zipcode = jData.getString("zipcode");
					storeStringValueInPreferences("zipcode", zipcode);
					String country = jData.getString("country_name");
					storeStringValueInPreferences("country", country);

					storeStringValueInPreferences("email", email);
					String im_service = jData.getString("im_service");
					String voice_notification = jData.getString("voice_notification");
					String birthdate = jData.getString("birthdate");

					storeStringValueInPreferences("birthday", birthdate);

					String gender = jData.getString("gender");
					storeStringValueInPreferences("gender", gender);

					String email_trip_report = jData.getString("email_trip_report");
					String user_id = jData.getString("user_id");
					storeStringValueInPreferences("user_id", user_id);
					String visual_notification = jData.getString("visual_notification");
					// Reads the same object as jData again, so these values come from the same
					// reply.
					String email_trip_type = response.getJSONObject("data").getString("email_trip_type");
					String automatic_activation = response.getJSONObject("data").getString("automatic_activation");

					storeStringValueInPreferences("setting_email_trip_type", email_trip_type);

					String min_speed = response.getJSONObject("data").getString("speed");
					String remember_last_shield = response.getJSONObject("data").getString("remember_last_shield");
					storeStringValueInPreferences("min_speed_to_activate_shield", min_speed);

					// Kept only for remember-me, which fills it in next time.
					storeStringValueInPreferences("password", tglCheckBox.isChecked() ? edtPassword.getText().toString().trim() : "");

					// Unlike the flags below, acoustic is written only for "1" or "0". Any other
					// value keeps the earlier stored setting, while the others store false for
					// anything but "1", for example "true" becomes false.
					if (acoustic_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_acoustic", true);
					} else if (acoustic_notification.equals("0")) {
						storeBooleanValueInPreferences("setting_acoustic", false);
					}

					if (im_service.equals("1")) {
						storeBooleanValueInPreferences("setting_im_services_on_off", true);
					} else {
						storeBooleanValueInPreferences("setting_im_services_on_off", false);
					}

					if (voice_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_voice", true);
					} else {
						storeBooleanValueInPreferences("setting_voice", false);
					}

					if (email_trip_report.equals("1")) {
						storeBooleanValueInPreferences("setting_email_trip_report", true);
					} else {
						storeBooleanValueInPreferences("setting_email_trip_report", false);
					}

					if (visual_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_visual", true);
					} else {
						storeBooleanValueInPreferences("setting_visual", false);
					}

					if (automatic_activation.equals("1")) {
						storeBooleanValueInPreferences("setting_automatic_activation", true);
					} else {
						storeBooleanValueInPreferences("setting_automatic_activation", false);
					}

					if (remember_last_shield.equals("1")) {
						storeBooleanValueInPreferences("setting_remember_last_shield", true);
					} else {
						storeBooleanValueInPreferences("setting_remember_last_shield", false);
					}

				}

			} catch (Exception e) {
				// A failed request or an incomplete reply is not a login.
				status = "";
				data = getResources().getString(R.string.please_try_again);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			// Runs on the UI thread after doInBackground, using the status and data it left
			// behind.
			super.onPostExecute(args);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// For any status other than "1" this shows the server's message or the retry text and
			// stays on this screen.
			if (!status.equals("1")) {
				UTILS.DisplayToast(mContext, data);
			}

			if (status.equals("1")) {

				// user_loged_in follows the toggle here, on the UI thread, after all profile
				// values have been committed in the background.
				if (tglCheckBox.isChecked()) {
					storeBooleanValueInPreferences("user_loged_in", true);
				} else {
					storeBooleanValueInPreferences("user_loged_in", false);
				}
				startActivity(new Intent(mContext, NewHomeActivity.class));
				finish();
			}
		}
	}

	/**
	 * Method for Check User Login Status Web Call
	 */

	private class CheckSocialLogin extends AsyncTask<String, String, String> {

		/**
		 * The constructor's id is both what the request sends and what is forwarded as the auth_id
		 * extra. It hides the activity's own userId field inside this class.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private JSONObject response;
		private String userId;
		/**
		 * Starts as "", so a failed request falls through to the retry toast in onPostExecute.
		 */
		private String status = "";

		public CheckSocialLogin(String id) {
			this.userId = id;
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
				JSONObject jObj = new JSONObject();
				jObj.put("auth_id", userId);

				params.add(new BasicNameValuePair("data", jObj.toString()));
				response = WebAPIRequest.makeJsonObjHttpRequest("https://admin2.portal.example/api/RegistrationNew/CheckSocialID", "POST", params);

				// "1" means a known account, whose profile is saved below, and "0" means an
				// unknown account, which goes to registration.
				status = response.getString("status");

				if (status.equals("1")) {
					// Unlike UserLogin, the login flag is written here in the background,
					// is_remember is left alone, and no password is stored.
					if (tglCheckBox.isChecked()) {
						storeBooleanValueInPreferences("user_loged_in", true);
					} else {
						storeBooleanValueInPreferences("user_loged_in", false);
					}

					// Marks the last login as social, so initialization clears the email and
					// password fields next time.
					storeBooleanValueInPreferences("is_enter_with_social_media", true);

					JSONObject jData = response.getJSONObject("data");
					String acoustic_notification = jData.getString("acoustic_notification");
					String profile_image = jData.getString("profile_image");

					storeStringValueInPreferences("profile_image", profile_image);

					String username = jData.getString("username");

					storeStringValueInPreferences("username", username);

					String email = jData.getString("email");
					storeStringValueInPreferences("email", email);

					String zipcode = jData.getString("zipcode");
					storeStringValueInPreferences("zipcode", zipcode);

					String country = jData.getString("country_name");
					storeStringValueInPreferences("country", country);

					String im_service = jData.getString("im_service");
					String voice_notification = jData.getString("voice_notification");
					String birthdate = jData.getString("birthdate");

					storeStringValueInPreferences("birthday", birthdate);

					String gender = jData.getString("gender");
					storeStringValueInPreferences("gender", gender);

					String email_trip_report = jData.getString("email_trip_report");
					String user_id = jData.getString("user_id");

					storeStringValueInPreferences("user_id", user_id);

					String visual_notification = jData.getString("visual_notification");
					String automatic_activation = response.getJSONObject("data").getString("automatic_activation");
					String email_trip_type = response.getJSONObject("data").getString("email_trip_type");
					String remember_last_shield = response.getJSONObject("data").getString("remember_last_shield");

					storeStringValueInPreferences("setting_email_trip_type", email_trip_type);
					String min_speed = response.getJSONObject("data").getString("speed");

					storeStringValueInPreferences("min_speed_to_activate_shield", min_speed);

					// Same rule as in UserLogin: only "1" or "0" change the acoustic setting,
					// while the other flags are false for anything but "1".
					if (acoustic_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_acoustic", true);
					} else if (acoustic_notification.equals("0")) {
						storeBooleanValueInPreferences("setting_acoustic", false);
					}

					if (im_service.equals("1")) {
						storeBooleanValueInPreferences("setting_im_services_on_off", true);
					} else {
						storeBooleanValueInPreferences("setting_im_services_on_off", false);
					}

					if (voice_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_voice", true);
					} else {
						storeBooleanValueInPreferences("setting_voice", false);
					}

					if (email_trip_report.equals("1")) {
						storeBooleanValueInPreferences("setting_email_trip_report", true);
					} else {
						storeBooleanValueInPreferences("setting_email_trip_report", false);
					}

					if (visual_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_visual", true);
					} else {
						storeBooleanValueInPreferences("setting_visual", false);
					}

					if (automatic_activation.equals("1")) {
						storeBooleanValueInPreferences("setting_automatic_activation", true);
					} else {
						storeBooleanValueInPreferences("setting_automatic_activation", false);
					}

					if (remember_last_shield.equals("1")) {
						storeBooleanValueInPreferences("setting_remember_last_shield", true);
					} else {
						storeBooleanValueInPreferences("setting_remember_last_shield", false);
					}
				}

				response.getString("data");

			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			// Dismissed first so the dialog never outlives the activity's finish below.
			progressDialog.dismiss();
			try {

				if (status.equals("1")) {

					startActivity(new Intent(LoginActivity.this, NewHomeActivity.class));
					finish();

				} else if (status.equals("0")) {

					// The extras mix the constructor's id with the activity's fields as the social
					// path left them, and the image comes from the "social_image_url" preference,
					// so after a Twitter login these hold whatever earlier values were stored.
					Intent i = new Intent(LoginActivity.this, RegistrationActivity.class);
					i.putExtra("boolean", true);
					i.putExtra("auth_id", userId);
					i.putExtra("user_name", userName);
					i.putExtra("user_image", getStringValueFromPreferences("social_image_url"));
					i.putExtra("user_gender", userGender);
					i.putExtra("user_email", userEmail);
					i.putExtra("auth_provider", AuthType);
					startActivity(i);
					finish();

				} else {
					// Reached for "" after any exception in doInBackground, and for any other
					// status value.
					UTILS.DisplayToast(mContext, getResources().getString(R.string.please_try_again));
				}

			} catch (Exception e) {

			}

		}
	}

	/**
	 * Twitter Integration Code
	 */
	private TwitterApp.TwDialogListener tweetListener = new TwitterApp.TwDialogListener() {

		// onError only shows the message; onComplete does the same as the saved-token branch of
		// LoginWithTwitter.
		@Override
		public void onError(String value) {
			UTILS.DisplayToast(mContext, value);
		}

		@Override
		public void onComplete(String value) {

			UTILS.DisplayToast(mContext, "Connected as :" + twitterApp.getUsername());
			AuthType = "twitter";
			userName = twitterApp.getUsername();
			new CheckSocialLogin(getStringValueFromPreferences("auth_id")).execute();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try
		{

			// Passes activity results on to the Facebook session so its login screen can finish
			// and reach the callback in LoginWithFacebook; any exception here is printed and
			// ignored.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public SharedPreferences getPreferences() {
		// One private file holds every key in this class, for both the UI thread and the
		// background tasks.
		return getSharedPreferences("SP_BIKE_SHIELD", MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(String key, String value) {
		// commit writes at once and returns only when done, so values saved in doInBackground are
		// already stored when onPostExecute reads them.
		editPreferences().putString(key, value).commit();
	}

	@Override
	public String getStringValueFromPreferences(String key) {
		// Returns "" for a missing key, which is why the prefill and "device_id" lookups never
		// return null.
		return getPreferences().getString(key, "");
	}

	@Override
	public void storeBooleanValueInPreferences(String key, boolean value) {
		editPreferences().putBoolean(key, value).commit();
	}

	@Override
	public boolean getBooleanValueFromPreferences(String key) {
		// Returns false for a missing key, so the remember and social flags start off on a fresh
		// install.
		return getPreferences().getBoolean(key, false);
	}

	@Override
	public void storeIntegerValueInPreferences(String key, int value) {
		editPreferences().putInt(key, value).commit();
	}

	@Override
	public int getIntegerValueFromPreferences(String key) {
		// Returns 0 for a missing key.
		return getPreferences().getInt(key, 0);
	}

	@Override
	public void storeFloatValueInPreferences(String key, float value) {
		editPreferences().putFloat(key, value).commit();
	}

	@Override
	public float getFloatValueFromPreferences(String key) {
		// Returns 0.0f for a missing key.
		return getPreferences().getFloat(key, 0.0f);
	}

}
