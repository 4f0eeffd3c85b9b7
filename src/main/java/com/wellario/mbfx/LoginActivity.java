/*
 * Shows a login form and signs a user in either with a username and password or through Facebook
 * authorization, posting form fields to URLs taken from the launching intent's extras. Both paths
 * fill tmpUser, show a counted progress dialog and send the POST through Requester, which calls
 * back onResponseReceived or onResponseTimeout. A reply starting with "ok - " in any case supplies
 * the user id, and once the user confirms, the user is stored through MBFXContext and the activity
 * finishes with RESULT_OK. Forgot-password and registration run as child activities whose results
 * return through onActivityResult.
 */
package com.wellario.mbfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.wellario.seattleclouds.R;
import com.wellario.util.DialogUtil;
import com.wellario.util.asyncrequester.Requester;
import com.wellario.util.asyncrequester.ResponseListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements Facebook.DialogListener,ResponseListener {

	private static final String TAG = "LoginActivity";
	/**
	 * Request codes that let onActivityResult tell these two child results apart; a result under
	 * any other code is handed to the Facebook object.
	 */
	private static final int FORGOT_PASSWORD = 1301;
	private static final int REGISTER = 1302;
	public static final int loginRequestCode = 10914;

	private EditText usernameET = null;
	private EditText passwordET = null;
	private Button loginBtn = null;
	private Button forgotPasswordBtn = null;
	private Button registerBtn = null;
	private Button fbLoginBtn = null;
	/**
	 * Multiplied by 1000 when sending, so both login requests get 30000 ms.
	 */
	private static final int timeoutSeconds = 30; //Request timeout
	
	/**
	 * Number of requests still awaiting a reply; the dialog is built when it goes from 0 to 1 and
	 * dismissed when it drops back to 0.
	 */
	private int progressDialogCount = 0;
	private ProgressDialog progressDialog = null;//This progressDialog will be surfaced when communicating  with the controller
	/**
	 * User being logged in, filled by loginAction or loginWithFacebookUser. Its userid is set from
	 * the server reply, and it becomes the session user only after the success dialog's OK is
	 * pressed.
	 */
	private User tmpUser = null;
	/**
	 * Endpoints read from the intent extras in onCreate; each stays null when the activity is
	 * started without extras.
	 */
	private String loginURL = null;
	private String facebookLoginURL = null;
	private String forgotPasswordURL = null;
	private String registerURL = null;
	/*
	 * Life cycle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbfxlogin);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			loginURL = extras.getString("loginURL");
			facebookLoginURL = extras.getString("facebookLoginURL");
			forgotPasswordURL = extras.getString("forgotPasswordURL");
			registerURL = extras.getString("registerURL");
		}

		usernameET = (EditText)findViewById(R.id.mbfx_username_textedit);
		passwordET = (EditText)findViewById(R.id.mbfx_password_textedit);
		
		//login button: on click calls a login attempt
		loginBtn = (Button)findViewById(R.id.mbfx_login_button);
		loginBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAction();
			}
		});
		//password retrieval button
		forgotPasswordBtn = (Button)findViewById(R.id.mbfx_forgot_password_button);
		forgotPasswordBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPasswordAction();	
			}
		});
		//registration button
		registerBtn = (Button)findViewById(R.id.mbfx_register_button);
		registerBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				registerAction();
			}
		});
		//initiate facebook login activity
		fbLoginBtn = (Button)findViewById(R.id.mbfx_facebook_login_button);
		fbLoginBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				fbLoginAction();
			}
		});
	}

	/*
	 * Action handling
	 */
	private void loginAction() {
		
		// TODO: Validate username and password!

		try {

			String username = usernameET.getText().toString();
			String password = passwordET.getText().toString();

			tmpUser = new User();
			tmpUser.username = username;
			
			// Hide keyboard from User interface
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// Create the Request and send it

			HttpPost postMethod = new HttpPost(loginURL);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username", username));
			nameValuePairs.add(new BasicNameValuePair("password", password));

			// Sends username and password as an application/x-www-form-urlencoded body.
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// The dialog is shown before sending so that the dismissProgressDialog call in either
			// callback balances the count.
			showProgressDialog();
			Requester.sendRequest(postMethod, this, timeoutSeconds * 1000);

		} catch (UnsupportedEncodingException e) {
			// This is thrown while building the form entity, before the dialog or the request is
			// started, so it is only logged.
			Log.e(TAG, "loginAction: " + e, e);
		}
	}

	private void forgotPasswordAction() {
		// starts the ForgotPasswordActivity
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		intent.putExtra("forgotPasswordURL", forgotPasswordURL);
		// The result comes back under FORGOT_PASSWORD; only RESULT_OK shows a hint toast.
		startActivityForResult(intent , FORGOT_PASSWORD);
	}

	private void registerAction() {
		// starts the RegisterActivity
		Intent intent = new Intent(this,RegisterActivity.class);
		intent.putExtra("registerURL", registerURL);
		startActivityForResult(intent , REGISTER);
	}

	private void fbLoginAction() {
		// starts facebook Auth
		Toast.makeText(this, "fbLoginAction", Toast.LENGTH_SHORT).show();
		
		Facebook mbfxFacebook = MBFXContext.getFacebook();
		// With this activity as listener, a successful authorization reaches onComplete, which
		// calls loginWithFacebookUser. Any activity result authorize produces arrives in
		// onActivityResult and is forwarded through authorizeCallback.
		mbfxFacebook.authorize(this,this); //authorization call
	}

	private void loginWithFacebookUser() {
		
		Facebook mbfxFacebook = MBFXContext.getFacebook();
		
		// Without a valid session nothing is sent and no dialog is shown.
		if(mbfxFacebook != null && mbfxFacebook.isSessionValid()) {
			try {
				// Fetches the signed-in profile as JSON on the calling thread; a missing id,
				// first_name or last_name makes getString throw JSONException.
				String meJson = mbfxFacebook.request("me");
				JSONObject jObj = new JSONObject(meJson);
				tmpUser = new User();
				tmpUser.userid = jObj.getString("id");
				tmpUser.firstName = jObj.getString("first_name");
				tmpUser.lastName = jObj.getString("last_name");

				// Hide keyboard from User interface
				InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// Create the Request and send it

				HttpPost postMethod = new HttpPost(facebookLoginURL);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				// The Facebook id is sent as fbid; onResponseReceived later overwrites
				// tmpUser.userid with the id the server returns.
				nameValuePairs.add(new BasicNameValuePair("fbid", tmpUser.userid));
				nameValuePairs.add(new BasicNameValuePair("firstName", tmpUser.firstName));
				nameValuePairs.add(new BasicNameValuePair("lastName", tmpUser.lastName));

				postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				showProgressDialog();
				Requester.sendRequest(postMethod, this, timeoutSeconds * 1000);

			} catch (MalformedURLException e) {
				// Failures from the profile request, the parsing or the form entity are only
				// printed; they happen before showProgressDialog, so the count stays balanced.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * Handle returning data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == FORGOT_PASSWORD) {
			if(resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, "Please login with your retrieved password!", Toast.LENGTH_LONG).show();
			}
		}
		else if(requestCode == REGISTER) {
			if(resultCode == Activity.RESULT_OK) {
				// A successful registration returns its User as the parcelable extra "user", which
				// becomes the session user without a separate login request.
				tmpUser = (User) data.getParcelableExtra("user");
				MBFXContext.setSessionUser(tmpUser);
				Intent resultIntent = new Intent();
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		} else {
			// Request codes other than the two above are forwarded so that the Facebook object can
			// finish the authorization started in fbLoginAction and call this listener back.
			MBFXContext.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/*
	 * Facebook authorization
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Bundle values) {
		loginWithFacebookUser();
	}

	@Override
	public void onError(DialogError e) {
	}

	@Override
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
	}
	
	/*
	 * Response parsing
	 */
	@Override
	public void onResponseReceived(HttpResponse response) {
		dismissProgressDialog();
		String respStr = Requester.getResponseBody(response);
		// The prefix check ignores case, but the id is cut from the original text: "OK - 42" gives
		// userid "42". Any other body, including an empty one, is shown as the error message.
		if (respStr.toLowerCase().startsWith("ok - ")) {
			// Store id of user and return
			tmpUser.userid = respStr.substring(5);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Logged in successfully!")
	        .setCancelable(true)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
					// Storing the user and finishing wait for OK. Because the dialog is
					// cancelable, dismissing it with back leaves the activity open with no session
					// user set.
					MBFXContext.setSessionUser(tmpUser);
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
	            }
	        });
	        builder.setTitle("Login");
	        AlertDialog alert = builder.create();
	        alert.show();
		} else {
			DialogUtil.showAlert(this, "ERROR", respStr);
		}
	}
	
	@Override
	public void onResponseTimeout() {
		// Balances the showProgressDialog call made before sending.
		dismissProgressDialog();
		DialogUtil.showAlert(this, "ERROR", "Server is NOT responding.");
	}

	/* 
	 * Progress handling
	 */
	private synchronized void showProgressDialog() {
		progressDialogCount++;
		Log.v(TAG, "showProgressDialog: " + progressDialogCount);

		// Only the first outstanding request builds and shows a dialog; later ones only raise the
		// count.
		if (progressDialogCount == 1) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(true);
			progressDialog.setTitle("Login");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			progressDialog.show();
		}
	}
	
	private synchronized void dismissProgressDialog() {
		progressDialogCount--;
		// The clamp keeps an extra dismiss from driving the count below zero, which would stop the
		// next show from reaching 1.
		if (progressDialogCount < 0) {
			progressDialogCount = 0;
		}
		Log.v(TAG, "dismissProgressDialog: " + progressDialogCount);
		if (progressDialogCount == 0 && progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
