/*
 * Runs the sign-up screen: a form for username, email, birthday, gender and password, an optional
 * profile picture, and Facebook or Twitter sign-in. On create it starts a country-list download
 * and pre-fills the form from intent extras. Register validates the form and then either posts the
 * registration directly, or first writes the picture to a private file, uploads it as a multipart
 * POST and registers with the uploaded file's name. Social sign-in asks the server whether the
 * social id already has an account, and if it does the user is logged straight in. Every network
 * task writes its results to one shared preferences file, which this activity also serves through
 * its PreferenceManager methods, and a status of "1" leads to NewHomeActivity.
 */
package com.zenlemex.app2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlemex.app.constances.PARAMETERS;
import com.zenlemex.app.constances.UTILS;
import com.zenlemex.app.constances.WebAPIRequest;
import com.zenlemex.app.custom.DatePickerFragment;
import com.zenlemex.app.sharedpreferencemanager.PreferenceManager;
import com.zenlemex.app.twitter.TwitterApp;
import com.calnora.app.R;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegistrationActivity extends ActionBarActivity implements
		View.OnClickListener, DatePickerFragment.DatePickerListener, PreferenceManager {

	private EditText edtUserName, edtEmailAddress, edtBirthday, edtSex,
			edtPassword, edtRePassword;
	private Button btnRegister;
	private final String TAG = "RegistrationActivity";
	/**
	 * GetCountryList fills this with a localised prompt at index 0, followed by the server's
	 * country names in reply order. CustomSpinnerAdapter can render a list of this shape.
	 */
	private ArrayList<String> mCountryList = new ArrayList<String>();
	private ImageView ivLoginWithFb, ivLoginWithTwitter, ivProfilePic;
	private Context mContext;
	/**
	 * Both request codes are passed to startActivityForResult and matched again in
	 * onActivityResult to tell a gallery pick from a camera capture.
	 */
	private final int REQUEST_GALLERY = 1;
	private final int REQUEST_CAMERA = 0;
	/**
	 * Absolute path of the file that uploadImageOnServer sends. MyWrite sets it before every
	 * upload, and a gallery pick also sets it through getRealPathFromURI.
	 */
	private String selectedImagePath;
	/**
	 * The last path segment of selectedImagePath. uploadImageOnServer sets it and appends it to
	 * the image base address in the registration body.
	 */
	private String selectedImageName = "";
	/**
	 * Decides where onActivityResult sends a result. The picture dialog sets it true, so the
	 * result is handled as an image; Facebook sign-in sets it false, so the result goes to the
	 * Facebook session.
	 */
	private boolean isImageSelection;
	/**
	 * A non-null value makes Register take the write-then-upload path. It can come from the
	 * camera, from the gallery, or from the social account's picture downloaded by loadUserImage.
	 */
	private Bitmap selectedImageBitmap = null;
	/**
	 * Sent as auth_provider. The value "normal" sends an empty auth_id and stores
	 * is_enter_with_social_media as false. Facebook or Twitter sign-in replaces it, and so does a
	 * non-empty auth_provider extra.
	 */
	private String AuthType = "normal";
	private byte[] selectedImageByteArray;
	/**
	 * Copied from the launching intent's extras. CheckSocialLogin reads them again to fill the
	 * form when the server reports that no account exists.
	 */
	private String userId = "", userName = "", userImage = "", userGender = "",
			authProvider = "", userEmail = "";

	private TwitterApp twitterApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_registration);
		initialization();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@SuppressLint("NewApi")
	private void initialization() {
		mContext = this;
		// Allows every strict-mode check on the main thread before any network task is started.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// The country list is requested only when a connection is available. Otherwise a network
		// alert is shown and mCountryList stays empty.
		if (UTILS.isInternetAvailable(mContext)) {
			new GetCountryList().execute();
		} else {
			UTILS.showNetworkAlertDialog(mContext);
		}

		ivLoginWithFb = (ImageView) findViewById(R.id.ivLoginWithFb);
		ivLoginWithTwitter = (ImageView) findViewById(R.id.ivLoginWithTwitter);
		ivLoginWithFb.setOnClickListener(this);
		ivLoginWithTwitter.setOnClickListener(this);

		ivProfilePic = (ImageView) findViewById(R.id.ivProfilePic);
		ivProfilePic.setOnClickListener(this);

		edtUserName = (EditText) findViewById(R.id.edtUserName);
		edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
		edtBirthday = (EditText) findViewById(R.id.edtBirthday);
		// With no key listener the field cannot be typed into. Its value arrives only from the
		// date picker, through onDatePicked.
		edtBirthday.setKeyListener(null);
		edtBirthday.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Opens a new date picker each time the field gains focus. Losing focus does
				// nothing.
				if (hasFocus) {
					DialogFragment newFragment = new DatePickerFragment();
					newFragment.show(getFragmentManager(), "datePicker");
				}
			}
		});
		edtSex = (EditText) findViewById(R.id.edtSex);
		// Also read-only to typing. A click opens OpenSexDialog, which writes the chosen label.
		edtSex.setKeyListener(null);
		edtSex.setOnClickListener(this);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtRePassword = (EditText) findViewById(R.id.edtRePassword);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);

		// Pre-fill runs only when the launcher sets the "boolean" extra to true. Each extra that
		// is present and non-empty is copied into its field. auth_id is also stored in
		// preferences, so the registration body and CheckSocialLogin can read it back later.
		if (getIntent().getBooleanExtra("boolean", false)) {
			if (getIntent().hasExtra("auth_id")) {
				userId = getIntent().getStringExtra("auth_id");
				if (!userId.equals("")) {
					storeStringValueInPreferences("auth_id", userId);
				}
			}
			if (getIntent().hasExtra("user_name")) {
				userName = getIntent().getStringExtra("user_name");
				if (!userName.equals("")) {
					edtUserName.setText(userName);
				}
			}
			if (getIntent().hasExtra("user_image")) {
				userImage = getIntent().getStringExtra("user_image");
				if (!userImage.equals("")) {
					loadUserImage();
				}
			}
			if (getIntent().hasExtra("user_gender")) {
				userGender = getIntent().getStringExtra("user_gender");
				if (!userGender.equals("")) {
					edtSex.setText(userGender);
				}
			}
			if (getIntent().hasExtra("user_email")) {
				userEmail = getIntent().getStringExtra("user_email");
				if (!userEmail.equals("")) {
					edtEmailAddress.setText(userEmail);
				}
			}
			if (getIntent().hasExtra("auth_provider")) {
				authProvider = getIntent().getStringExtra("auth_provider");
				if (!authProvider.equals("")) {
					AuthType = authProvider;
				}
			}
		}

		// The Twitter helper is built from consumer keys held in string resources. tweetListener
		// receives the result of authorize().
		twitterApp = new TwitterApp(mContext, getResources().getString(
				R.string.twitter_consumer_key),getResources().getString(R.string.twitter_consumer_secret_key));
		twitterApp.setListener(tweetListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivLoginWithFb:
			UTILS.hideSoftKeyboard(this);
			// Cleared so that the Facebook login's activity result reaches the Facebook session
			// instead of the picture handling in onActivityResult.
			isImageSelection = false;
			LoginWithFacebook();
			break;
		case R.id.ivLoginWithTwitter:
			UTILS.hideSoftKeyboard(this);
			LoginWithTwitter();
			break;
		case R.id.btnRegister:
			UTILS.hideSoftKeyboard(this);
			// Register goes ahead only with a connection and a form that passes isValidData.
			// Otherwise the user sees a network alert or the first validation toast.
			if (UTILS.isInternetAvailable(mContext)) {
				if (isValidData()) {
					try {
						// With a picture, the bitmap is compressed to JPEG at quality 100 and
						// written to a private file by MyWrite. The upload task starts when a
						// one-second countdown finishes, and nothing happens on each tick.
						// Registration then follows from uploadImageOnServer.onPostExecute.
						if (selectedImageBitmap != null) {
							ByteArrayOutputStream bao = new ByteArrayOutputStream();
							selectedImageBitmap.compress(
									Bitmap.CompressFormat.JPEG, 100, bao);
							selectedImageByteArray = bao.toByteArray();
							MyWrite(selectedImageByteArray);
							new CountDownTimer(1000, 100) {

								public void onTick(long millisUntilFinished) {
								}

								public void onFinish() {
									new uploadImageOnServer()
											.execute();
								}
							}.start();
						} else {
							// Without a picture, the body is built here with a fixed profile_image
							// value. uploadImageOnServer.onPostExecute builds the same fields, so
							// any change to the body must be made in both places.
							try {
								JSONObject jObj = new JSONObject();
								jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
								jObj.put("auth_provider", AuthType);
								// The social-media flag is stored before the request is sent, so
								// it is recorded even if registration later fails.
								if (AuthType.equals("normal")) {
									storeBooleanValueInPreferences(
											"is_enter_with_social_media", false);
								} else {
									storeBooleanValueInPreferences(
											"is_enter_with_social_media", true);
								}
								// Normal accounts send an empty auth_id. Social accounts send the
								// id that pre-fill or sign-in saved in preferences.
								if (AuthType.equals("normal")) {
									jObj.put("auth_id", "");
								} else {
									jObj.put("auth_id",
											getStringValueFromPreferences("auth_id"));
								}
								jObj.put("email", edtEmailAddress.getText()
										.toString().trim());
								jObj.put("birthdate", edtBirthday.getText()
										.toString().trim());
								jObj.put("gender", edtSex.getText().toString()
										.trim());
								jObj.put("username", edtUserName.getText()
										.toString().trim());
								jObj.put("profile_image", "abc.jpg");
								jObj.put("password", edtPassword.getText()
										.toString().trim());
								// The token is read from the device_id key and is an empty string
								// if that key was never stored.
								jObj.put("device_token",
										getStringValueFromPreferences("device_id"));
								new UserRegistration(jObj).execute();
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						UTILS.Log_e(TAG, "" + e);
					}
				}
			} else {
				UTILS.showNetworkAlertDialog(mContext);
			}
			break;
		case R.id.ivProfilePic:
			openImageChoiceDialog();
			break;
		case R.id.edtSex:
			UTILS.hideSoftKeyboard(this);
			OpenSexDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a single-choice list of the localised male and female labels with nothing pre-selected
	 * (-1). Picking one writes its label into the gender field and closes the dialog.
	 */
	private void OpenSexDialog() {
		final CharSequence[] items = new CharSequence[] { getResources().getString(R.string.male),
				getResources().getString(R.string.female) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_gender));
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						edtSex.setText(items[item]);
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@SuppressLint("SimpleDateFormat")
	private void MyWrite(byte[] buffer) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String currentDateandTime = sdf.format(new Date());
		System.gc();

		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

		File file = new File(directory, currentDateandTime + ".jpg");

		// The path is recorded before the write, and uploadImageOnServer reads the file from this
		// path.
		selectedImagePath = file.getAbsolutePath();
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		FileOutputStream fOut = null;
		try {

			// Opening a FileOutputStream on an existing file truncates it, so an earlier file with
			// the same name is replaced.
			fOut = new FileOutputStream(file);

		} catch (FileNotFoundException e1) {

			e1.printStackTrace();
		}
		BufferedOutputStream osw = new BufferedOutputStream(fOut);

		try {
			osw.write(buffer);

		} catch (IOException e) {

			e.printStackTrace();
		}
		try {
			osw.flush();
		} catch (IOException e) {

			e.printStackTrace();
		}
		try {
			osw.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Checks run in a fixed order, and only the first failure is shown as a toast: username, email
	 * present, email format, password, repeated password, then whether the two match. Passwords
	 * are compared after trimming, so "abc " equals "abc". Birthday and gender are not checked and
	 * may be sent empty.
	 */
	private boolean isValidData() {
		boolean isValid = false;
		if (TextUtils.isEmpty(edtUserName.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_username));
		} else if (TextUtils.isEmpty(edtEmailAddress.getText().toString()
				.trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_email));
		} else if (!UTILS.checkEmail(edtEmailAddress.getText().toString())) {
			UTILS.DisplayToast(mContext,getResources().getString(R.string.please_enter_email_valid));
		} else if (TextUtils.isEmpty(edtPassword.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_password));
		} else if (TextUtils.isEmpty(edtRePassword.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.please_enter_password_re));
		} else if (!edtPassword.getText().toString().trim()
				.equals(edtRePassword.getText().toString().trim())) {
			UTILS.DisplayToast(mContext, getResources().getString(R.string.passwords_dont_match));
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Offers take-photo and choose-photo. Either choice sets isImageSelection, so that
	 * onActivityResult treats the result as a picture.
	 */
	private void openImageChoiceDialog() {
		final CharSequence[] items = { getResources().getString(R.string.take_photo),
				getResources().getString(R.string.choose_photo) };
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(getResources().getString(R.string.upload_photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getResources().getString(R.string.take_photo))) {
					isImageSelection = true;
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// Without an output file, the camera returns its bitmap in the "data" extra,
					// and onActivityResult reads it from there.
					startActivityForResult(intent, REQUEST_CAMERA);
				} else if (items[item].equals(getResources().getString(R.string.choose_photo))) {
					isImageSelection = true;
					Intent i = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(i, REQUEST_GALLERY);
				} else if (items[item].equals(getResources().getString(R.string.cancel))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (isImageSelection) {
			if (resultCode == RESULT_OK) {
				if (requestCode == REQUEST_CAMERA) {
					try {
						System.gc();
						Bundle bundle = data.getExtras();
						selectedImageBitmap = (Bitmap) bundle.get("data");
						ivProfilePic.setImageBitmap(selectedImageBitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (requestCode == REQUEST_GALLERY) {
					try {
						System.gc();
						Uri targetUri = data.getData();
						InputStream imageStream = getContentResolver()
								.openInputStream(targetUri);
						// The gallery image is halved in each dimension before it is shown and
						// stored. For example, 2000x1500 becomes 1000x750.
						selectedImageBitmap = getResizedBitmap(
								BitmapFactory.decodeStream(imageStream));
						imageStream.close();
						ivProfilePic.setImageBitmap(selectedImageBitmap);
						// On Register, MyWrite replaces this path, because a non-null bitmap
						// always goes through the write-then-upload path.
						selectedImagePath = getRealPathFromURI(targetUri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				// Passing the result on lets the Facebook session finish the login that
				// LoginWithFacebook started.
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the social account's picture from userImage off the UI thread and shows it when it
	 * arrives.
	 */
	private void loadUserImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The blocking HTTP GET runs on a new thread. The whole response is buffered
				// before decoding, and only the ImageView update is posted back to the UI thread.
				System.gc();
				HttpGet httpRequest = new HttpGet(URI.create(userImage));
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);
					// The decoded picture also becomes selectedImageBitmap, so a later Register
					// uploads it as the profile picture.
					selectedImageBitmap = BitmapFactory
							.decodeStream(bufHttpEntity.getContent());
					httpRequest.abort();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ivProfilePic.setImageBitmap(selectedImageBitmap);
						}
					});
				} catch (Exception e) {
					// Failures are only logged, and the ImageView keeps its current picture.
					UTILS.Log_e(TAG, "" + e);
				}
			}
		}).start();
	}

	/**
	 * Scales to half the width and half the height with filtering. Integer division rounds down,
	 * so 1001x751 becomes 500x375.
	 */
	private Bitmap getResizedBitmap(Bitmap image) {
		int width = image.getWidth();
		int height = image.getHeight();
		return Bitmap.createScaledBitmap(image, width / 2, height / 2, true);
	}

	/**
	 * Queries the media store's DATA column for the content URI and returns the value from the
	 * first row. The cursor is closed in finally whether or not the lookup throws.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = getContentResolver().query(contentUri, proj, null, null,
					null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Opens the active Facebook session, allowing login UI. Once the session is open, it requests
	 * the user's profile, sets AuthType to facebook, stores the user id as auth_id, and asks the
	 * server through CheckSocialLogin whether that id is registered. A null user does nothing.
	 */
	private void LoginWithFacebook() {
		Session.openActiveSession(this, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (state.isOpened()) {
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								// These fields belong to the callback, so the assignment to userId
								// below leaves the activity's userId unchanged. The id reaches
								// CheckSocialLogin through preferences.
								private String userId, userName, userImage,
										userGender;

								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									if (user != null) {
										AuthType = "facebook";
										userId = user.getId();
										storeStringValueInPreferences(
												"auth_id", userId);
										new CheckSocialLogin(
												getStringValueFromPreferences("auth_id"))
												.execute();
									}
								}
							}).executeAsync();
				}
			}
		});
	}

	/**
	 * If a Twitter token is already held, it sets AuthType, shows the connected name, fills the
	 * username and checks the stored auth_id. Otherwise authorize() starts sign-in, and
	 * tweetListener.onComplete repeats these same steps.
	 */
	private void LoginWithTwitter() {
		if(twitterApp.hasAccessToken()) {
			AuthType = "twitter";
			UTILS.DisplayToast(mContext, "Connected as: "+ twitterApp.getUsername());
			edtUserName.setText(twitterApp.getUsername());
			new CheckSocialLogin(
					getStringValueFromPreferences("auth_id"))
					.execute();
		}else {
			twitterApp.authorize();
		}
	}

	/**
	 * An error only shows its message as a toast. Completion follows the connected path of
	 * LoginWithTwitter.
	 */
	private TwitterApp.TwDialogListener tweetListener = new TwitterApp.TwDialogListener() {
		@Override
		public void onError(String value) {
			UTILS.DisplayToast(mContext, value);
		}
		@Override
		public void onComplete(String value) {
			AuthType = "twitter";
			UTILS.DisplayToast(mContext, "Connected as :"+twitterApp.getUsername());
			edtUserName.setText(twitterApp.getUsername());
			new CheckSocialLogin(
					getStringValueFromPreferences("auth_id"))
					.execute();
		}
	};

	@Override
	public void onDatePicked(String date) {
		edtBirthday.setText(date);
	}
	
	/**
	 * Posts the JSON body as a single form parameter named data. Status "1" copies the account and
	 * settings from the reply's data object into preferences on the background thread;
	 * onPostExecute then marks the user logged in and opens the home screen. Status "2" means the
	 * email is already registered, and any other value asks the user to retry.
	 */
	private class UserRegistration extends AsyncTask<String, String, String> {

		/**
		 * The dialog is created when the task is constructed, and every caller does that on the UI
		 * thread.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private JSONObject response, jPostObject;
		private String status = "";

		public UserRegistration(JSONObject obj) {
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
				params.add(new BasicNameValuePair("data", jPostObject
						.toString()));

				response = WebAPIRequest.makeJsonObjHttpRequest(
						"https://backend.example/api/RegistrationNew/userRegistation", "POST", params);
				// doInBackground sets status and onPostExecute reads it. AsyncTask runs
				// onPostExecute only after doInBackground has returned, so the value is always
				// complete when it is read.
				status = response.getString("status");
				if (status.equals("1")) {
					// The password typed on this form is kept in preferences only after a
					// successful registration.
					storeStringValueInPreferences("password", edtPassword
							.getText().toString().trim());
					// getString throws on any missing key. In that case the preferences written
					// before the missing field stay stored, and the catch below resets status.
					JSONObject jData = response.getJSONObject("data");
					String acoustic_notification = jData
							.getString("acoustic_notification");

					String profile_image = jData.getString("profile_image");
					storeStringValueInPreferences("profile_image",
							profile_image);

					String username = jData.getString("username");
					storeStringValueInPreferences("username", username);

					String email = jData.getString("email");
					storeStringValueInPreferences("email", email);

					String country = jData.getString("country_name");
					storeStringValueInPreferences("country", country);

					String zipcode = jData.getString("zipcode");
					storeStringValueInPreferences("zipcode", zipcode);

					String im_service = jData.getString("im_service");
					String voice_notification = jData
							.getString("voice_notification");

					String birthdate = jData.getString("birthdate");
					storeStringValueInPreferences("birthday", birthdate);

					String gender = jData.getString("gender");
					storeStringValueInPreferences("gender", gender);

					String email_trip_report = jData.getString("email_trip_report");
					String user_id = jData.getString("user_id");
					storeStringValueInPreferences("user_id", user_id);

					String visual_notification = jData
							.getString("visual_notification");

					String email_trip_type = response.getJSONObject("data")
							.getString("email_trip_type");
					String automatic_activation = response.getJSONObject(
							"data").getString("automatic_activation");

					storeStringValueInPreferences("setting_email_trip_type",
							email_trip_type);
					String min_speed = response.getJSONObject("data")
							.getString("speed");

					String remember_last_shield = response.getJSONObject(
							"data").getString("remember_last_shield");

					storeStringValueInPreferences("min_speed_to_activate_shield",
							min_speed);

					// acoustic_notification is the only flag that leaves its setting unchanged
					// when the value is neither "1" nor "0". Every other flag stores false for any
					// value except "1".
					if (acoustic_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_acoustic",true);
					} else if (acoustic_notification.equals("0")) {
						storeBooleanValueInPreferences("setting_acoustic",false);
					}
					if (im_service.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_im_services_on_off", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_im_services_on_off", false);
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
						storeBooleanValueInPreferences(
								"setting_automatic_activation", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_automatic_activation", false);
					}
					if (remember_last_shield.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_remember_last_shield", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_remember_last_shield", false);
					}
				}

			} catch (Exception e) {
				UTILS.Log_e(TAG + " - Exception", "" + e);
				// A reply that cannot be read in full is not a registration.
				status = "";
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only here is the user marked logged in and sent home; finish() removes the sign-up
			// screen from the back stack.
			if (status.equals("1")) {
				storeBooleanValueInPreferences("user_loged_in", true);
				UTILS.DisplayToast(mContext, getResources().getString(R.string.registered_successfully));
				startActivity(new Intent(mContext, NewHomeActivity.class));
				finish();
			} else if (status.equals("2")) {
				UTILS.DisplayToast(mContext, getResources().getString(R.string.email_exists));
			} else {
				UTILS.DisplayToast(mContext, getResources().getString(R.string.please_try_again));
			}
		}
	}

	/*
	 * Class to get country list from server
	 */
	private class GetCountryList extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private String status = "", response;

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
				// The raw reply is cached under country_list only when its status is "1". Any
				// failure is swallowed and leaves status empty, so onPostExecute builds nothing.
				response = WebAPIRequest.GetDataFromServer(
						"https://backend.example/api/RegistrationNew/CountryList", "GET");
				JSONObject jObj = new JSONObject(response);
				status = jObj.getString("status");
				if (status.equals("1")) {
					storeStringValueInPreferences("country_list", response);
				}

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			super.onPostExecute(args);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (status.equals("1")) {
				// The list is parsed again from the cached preference, not from the response
				// field.
				String countryList = getStringValueFromPreferences("country_list");
				try {
					JSONObject jObj = new JSONObject(countryList);
					JSONArray jData = jObj.getJSONArray("data");
					mCountryList.clear();
					// Index 0 holds the prompt, so the reply's country i is at index i+1.
					mCountryList.add(getResources().getString(R.string.select_country));
					for (int i = 0; i < jData.length(); i++) {
						JSONObject j = jData.getJSONObject(i);
						mCountryList.add(j.getString("country_name"));
					}
				} catch (Exception e) {
					UTILS.Log_e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Inflates spinner_list_item for both the closed view and each drop-down row, and shows the
	 * string at that position in txtSpinnerItem. A new row is inflated on every call, and
	 * convertView is not reused. countries refers to the same list that is passed to the
	 * superclass.
	 */
	private class CustomSpinnerAdapter extends ArrayAdapter<String> {
		private ArrayList<String> countries = new ArrayList<String>();

		public CustomSpinnerAdapter(Context context, int textViewResourceId,
				ArrayList<String> countryList) {
			super(context, textViewResourceId, countryList);
			countries = countryList;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.spinner_list_item,
					parent, false);
			TextView txtSpinnerItem = (TextView) row
					.findViewById(R.id.txtSpinnerItem);
			txtSpinnerItem.setText(countries.get(position));
			return row;
		}
	}

	/**
	 * Sends the file at selectedImagePath as a multipart POST in a field named uploadedfile. Only
	 * if the server's reply can be read does it build the registration body with the uploaded file
	 * name and start UserRegistration.
	 */
	private class uploadImageOnServer extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private boolean uploaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(mContext);
			progressDialog.setMessage(getResources()
					.getString(R.string.please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpURLConnection httpUrlConnection = null;
			FileInputStream fileInputStream = null;
			String imagePath = selectedImagePath;
			int x = imagePath.lastIndexOf('/');
			// The name is the text after the last slash, so ".../imageDir/a.jpg" gives "a.jpg". If
			// there is no slash, lastIndexOf returns -1 and the whole path is used.
			selectedImageName = imagePath.substring(x + 1, imagePath.length());
			String existingFileName = selectedImagePath;
			String lineEnd = "\r\n";
			String twoHyphens = "--";
			// Multipart framing: the part opens with two hyphens plus the boundary, and the body
			// closes with the boundary followed by two more hyphens.
			String boundary = "*****";
			int bytesRead, bytesAvailable, bufferSize;
			byte[] buffer;
			// Each chunk is capped at 1 MiB, which is 1,048,576 bytes. A file reporting 300,000
			// available bytes is read in a single 300,000-byte chunk.
			int maxBufferSize = 1 * 1024 * 1024;
			String urlString = "https://backend.example/upload/upload.php";
			try {
				fileInputStream = new FileInputStream(new File(
						existingFileName));
				URL url = new URL(urlString);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				httpUrlConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				DataOutputStream dataOutputStream = new DataOutputStream(
						httpUrlConnection.getOutputStream());
				dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
				dataOutputStream
						.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
								+ existingFileName + "\"" + lineEnd);
				dataOutputStream.writeBytes(lineEnd);
				// The chunk size comes from available() and is capped by maxBufferSize. The loop
				// ends once read returns 0 or -1.
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				buffer = new byte[bufferSize];
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					dataOutputStream.write(buffer, 0, bufferSize);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				}

				dataOutputStream.writeBytes(lineEnd);
				dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens
						+ lineEnd);
				// Opening the input stream makes the connection send the request and wait for the
				// server's reply.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						httpUrlConnection.getInputStream()));
				while (in.readLine() != null) {
					fileInputStream.close();
				}
				dataOutputStream.flush();
				dataOutputStream.close();
			} catch (MalformedURLException error) {
				Log.e("FileUpload", "error: " + error.getMessage(), error);
			} catch (IOException error) {
				Log.e("FileUpload", "error: " + error.getMessage(), error);
			}

			// uploaded becomes true only when the reply stream opens and reads without an
			// IOException. onPostExecute depends on this flag.
			try {
				DataInputStream dataInputStream = new DataInputStream(
						httpUrlConnection.getInputStream());
				String str;
				while ((str = dataInputStream.readLine()) != null) {
					Log.e("FileUpload", "Server Response" + str);
				}
				dataInputStream.close();
				uploaded = true;
			} catch (IOException error) {
				Log.e("FileUpload", "error: " + error.getMessage(), error);
			}
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException error) {
				Log.e("FileUpload", "error: " + error.getMessage(), error);
			}
			// The connection is released whether the upload succeeded or failed.
			if (httpUrlConnection != null)
				httpUrlConnection.disconnect();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Without the uploaded picture there is no address to register it under.
			if (!uploaded) {
				UTILS.DisplayToast(mContext, getResources().getString(R.string.please_try_again));
				return;
			}
			// Identical to the body built in onClick, except that profile_image is the image base
			// address followed by selectedImageName.
			try {
				JSONObject jObj = new JSONObject();
				jObj.put("device_type", PARAMETERS.VALUES.DEVICE_TYPE);
				jObj.put("auth_provider", AuthType);
				if (AuthType.equals("normal")) {
					storeBooleanValueInPreferences("is_enter_with_social_media", false);
				} else {
					storeBooleanValueInPreferences("is_enter_with_social_media", true);
				}
				if (AuthType.equals("normal")) {
					jObj.put("auth_id", "");
				} else {
					jObj.put("auth_id", getStringValueFromPreferences("auth_id"));
				}
				jObj.put("email", edtEmailAddress.getText().toString().trim());
				jObj.put("birthdate", edtBirthday.getText().toString().trim());
				jObj.put("gender", edtSex.getText().toString().trim());
				jObj.put("username", edtUserName.getText().toString().trim());
				jObj.put("profile_image", "https://backend.example/upload/image/"
						+ selectedImageName);
				jObj.put("password", edtPassword.getText().toString().trim());
				jObj.put("device_token", getStringValueFromPreferences("device_id"));
				new UserRegistration(jObj).execute();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Posts {"auth_id": id} to the social-id check. Status "1" means the account exists: its
	 * profile and settings go to preferences as in UserRegistration, without zipcode or password,
	 * and the user is taken home. Status "0" fills the form from the activity's intent values, so
	 * the user can finish registering.
	 */
	private class CheckSocialLogin extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog = new ProgressDialog(mContext);
		private String userId, status = "";
		private JSONObject response;
		private String data;

		public CheckSocialLogin(String id) {
			userId = id;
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
				response = WebAPIRequest.makeJsonObjHttpRequest(
						"https://backend.example/api/RegistrationNew/CheckSocialID", "POST", params);
				status = response.getString("status");
				if (status.equals("1")) {
					// Set only on a match. A new social user gets the flag later, when Register
					// stores it from AuthType.
					storeBooleanValueInPreferences(
							"is_enter_with_social_media", true);
					JSONObject jData = response.getJSONObject("data");
					String acoustic_notification = jData
							.getString("acoustic_notification");
					
					String profile_image = jData.getString("profile_image");
					storeStringValueInPreferences("profile_image",
							profile_image);
					
					String username = jData.getString("username");
					storeStringValueInPreferences("username", username);

					String email = jData.getString("email");
					storeStringValueInPreferences("email", email);

					String country = jData.getString("country_name");
					storeStringValueInPreferences("country", country);

					String im_service = jData.getString("im_service");
					String voice_notification = jData
							.getString("voice_notification");

					String birthdate = jData.getString("birthdate");
					storeStringValueInPreferences("birthday", birthdate);

					String gender = jData.getString("gender");
					storeStringValueInPreferences("gender", gender);

					String email_trip_report = jData
							.getString("email_trip_report");
					String user_id = jData.getString("user_id");
					storeStringValueInPreferences("user_id", user_id);

					String visual_notification = jData
							.getString("visual_notification");

					String email_trip_type = response.getJSONObject("data")
							.getString("email_trip_type");
					String automatic_activation = response.getJSONObject(
							"data").getString("automatic_activation");

					storeStringValueInPreferences("setting_email_trip_type",
							email_trip_type);
					String min_speed = response.getJSONObject("data")
							.getString("speed");

					String remember_last_shield = response.getJSONObject(
							"data").getString("remember_last_shield");

					storeStringValueInPreferences("min_speed_to_activate_shield",
							min_speed);

					if (acoustic_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_acoustic",true);
					} else if (acoustic_notification.equals("0")) {
						storeBooleanValueInPreferences("setting_acoustic",false);
					}
					if (im_service.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_im_services_on_off", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_im_services_on_off", false);
					}
					if (voice_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_voice", true);
					} else {
						storeBooleanValueInPreferences("setting_voice", false);
					}
					if (email_trip_report.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_email_trip_report", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_email_trip_report", false);
					}
					if (visual_notification.equals("1")) {
						storeBooleanValueInPreferences("setting_visual", true);
					} else {
						storeBooleanValueInPreferences("setting_visual", false);
					}
					if (automatic_activation.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_automatic_activation", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_automatic_activation", false);
					}
					if (remember_last_shield.equals("1")) {
						storeBooleanValueInPreferences(
								"setting_remember_last_shield", true);
					} else {
						storeBooleanValueInPreferences(
								"setting_remember_last_shield", false);
					}
				}
				// Read after status has been set. A reply without data only logs an error, and
				// status still decides what onPostExecute does.
				data = response.getString("data");
			} catch (Exception e) {
				UTILS.Log_e(TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String args) {
			progressDialog.dismiss();
			if (status.equals("1")) {
				storeBooleanValueInPreferences("user_loged_in", true);
				startActivity(new Intent(RegistrationActivity.this,
						NewHomeActivity.class));
				finish();
			} else if (status.equals("0")) {
				if (!userName.equals("")) {
					edtUserName.setText(userName);
				}
				if (!userImage.equals("")) {
					loadUserImage();
				}
				// The gender is compared case-insensitively with "male" and "female" and replaced
				// by the localised label. Any other value leaves the field unchanged.
				if (userGender.equalsIgnoreCase("male")) {
					edtSex.setText(getResources().getString(R.string.male));
				} else if (userGender.equalsIgnoreCase("female")) {
					edtSex.setText(getResources().getString(R.string.female));
				}
				// Restores the provider named in the intent. This replaces the facebook or twitter
				// value set during sign-in.
				if (!authProvider.equals("")) {
					AuthType = authProvider;
				}
			}
		}
	}
	@Override
	public SharedPreferences getPreferences() {
		// Every store and read in this activity uses this one private preferences file.
		return getSharedPreferences("SP_BIKE_SHIELD",
				Context.MODE_PRIVATE);
	}

	@Override
	public SharedPreferences.Editor editPreferences() {
		return getPreferences().edit();
	}

	@Override
	public void storeStringValueInPreferences(String key, String value) {
		// commit writes to disk synchronously. When called from doInBackground the write happens
		// off the UI thread; when called from onClick or onPostExecute it happens on the UI
		// thread.
		editPreferences().putString(key, value).commit();
	}

	@Override
	public String getStringValueFromPreferences(String key) {
		// A missing key reads as an empty string, which is why the checks elsewhere compare
		// against "".
		return getPreferences().getString(key, "");
	}

	@Override
	public void storeBooleanValueInPreferences(String key, boolean value) {
		editPreferences().putBoolean(key, value).commit();
	}

	@Override
	public boolean getBooleanValueFromPreferences(String key) {
		// A missing key reads as false.
		return getPreferences().getBoolean(key, false);
	}

	@Override
	public void storeIntegerValueInPreferences(String key, int value) {
		editPreferences().putInt(key, value).commit();
	}

	@Override
	public int getIntegerValueFromPreferences(String key) {
		// A missing key reads as 0.
		return getPreferences().getInt(key, 0);
	}

	@Override
	public void storeFloatValueInPreferences(String key, float value) {
		editPreferences().putFloat(key, value).commit();
	}

	@Override
	public float getFloatValueFromPreferences(String key) {
		// A missing key reads as 0.0f.
		return getPreferences().getFloat(key, 0);
	}
}
