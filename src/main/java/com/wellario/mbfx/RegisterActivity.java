/*
 * Collects a username, password, email, first name and last name, posts them as a URL-encoded form
 * to the URL passed in the launching intent, and hands the registered user back to the caller. A
 * click runs registerAction, which builds a partial user in tmpUser, shows a spinner and passes
 * the request to Requester with this activity as listener. onResponseReceived or onResponseTimeout
 * later dismiss the spinner and report the outcome. When the reply is accepted, the user is
 * returned in the result intent with RESULT_OK once the success dialog is confirmed.
 */
package com.wellario.mbfx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.wellario.seattleclouds.R;
import com.wellario.util.DialogUtil;
import com.wellario.util.asyncrequester.Requester;
import com.wellario.util.asyncrequester.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends Activity implements ResponseListener {
	private static final String TAG = "RegisterActivity";
	private EditText usernameET = null;
	private EditText passwordET = null;
	private EditText emailET = null;
	private EditText firstNameET = null;
	private EditText lastNameET = null;
	private Button registerBtn = null;
	/**
	 * Counts show calls not yet matched by a dismiss, so overlapping requests share one dialog:
	 * only the first show creates it, and only a return to zero dismisses it.
	 */
	private int progressDialogCount = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Built before sending so the response callback can fill in the id and return it; each click
	 * replaces it.
	 */
	private User tmpUser = null;
	/**
	 * Read from the "registerURL" extra and left null when the intent carries no extras.
	 */
	private String registerURL = null;

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbfx_register);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	registerURL = extras.getString("registerURL");
        }
        
        usernameET = (EditText) findViewById(R.id.mbfx_register_usr_textedit);
        passwordET = (EditText) findViewById(R.id.mbfx_register_pass_textedit);
        emailET = (EditText) findViewById(R.id.mbfx_register_email_textedit);
        firstNameET = (EditText) findViewById(R.id.mbfx_register_fname_textedit);
        lastNameET = (EditText) findViewById(R.id.mbfx_register_lname_textedit);
        registerBtn = (Button) findViewById(R.id.mbfx_reg_button);
        
        registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerAction();
			}
        });
    }
    
	private void registerAction() {
		try {
			String username = usernameET.getText().toString();
			String password = passwordET.getText().toString();
			String email = emailET.getText().toString();
			String firstname = firstNameET.getText().toString();
			String lastname = lastNameET.getText().toString();
			
			// Password and email go into the request but are not stored on the returned user.
			tmpUser = new User();
			tmpUser.username = username;
			tmpUser.firstName = firstname;
			tmpUser.lastName = lastname;
			
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			// Hides the soft keyboard of the focused view before the request starts.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			
			HttpPost postMethod = new HttpPost(registerURL);
			
			// Add parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("username", username));
	        nameValuePairs.add(new BasicNameValuePair("password", password));
	        nameValuePairs.add(new BasicNameValuePair("email", email));
	        nameValuePairs.add(new BasicNameValuePair("fbid", ""));
	        nameValuePairs.add(new BasicNameValuePair("firstName", firstname));
	        nameValuePairs.add(new BasicNameValuePair("lastName", lastname));
			
			// The entity constructor is what can throw UnsupportedEncodingException; in that case
			// no spinner is shown and no request is sent.
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Shown only after the entity is built, so the callback's dismiss always has an
			// increment to balance.
			showProgressDialog();
			
			Requester.sendRequest(postMethod, this);
			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "registerAction: " + e, e);
		}
	}
	
	
	public void onResponseReceived(HttpResponse response) {
		dismissProgressDialog();
		String respStr = Requester.getResponseBody(response);
		// Case is ignored, so "OK - 42" matches, and substring(5) drops the five prefix
		// characters, leaving "42" as the userid.
		if (respStr.toLowerCase().startsWith("ok - ")) {
			tmpUser.userid = respStr.substring(5);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Registered successfully!")
			       .setCancelable(true)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Intent resultIntent = new Intent();
			        	   resultIntent.putExtra("user", tmpUser);
			        	   setResult(RESULT_OK, resultIntent);
			               finish();
			           }
			       });
			builder.setTitle("Register");
			AlertDialog alert = builder.create();
			alert.show();	
		}
		else {
			// Any other reply is shown verbatim as the failure message.
			DialogUtil.showAlert(this, "Register", respStr);
		}
	}

	public void onResponseTimeout() {
		dismissProgressDialog();
		DialogUtil.showAlert(this, "ERROR", "Server is NOT responding.");
	}
	
	private synchronized void showProgressDialog() {
		// For example, the first call takes the count from 0 to 1 and builds the dialog, while a
		// second overlapping call goes from 1 to 2 and only logs.
		progressDialogCount++;
		Log.v(TAG, "showProgressDialog: " + progressDialogCount);
		if (progressDialogCount == 1) {
			progressDialog = new ProgressDialog(RegisterActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(true);
			progressDialog.setTitle("Retrieving Password");
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
				}
			});
			progressDialog.show();
		}
	}
	
	private synchronized void dismissProgressDialog() {
		progressDialogCount--;
		// Clamping keeps an extra dismiss from driving the count to -1, which would make the next
		// show reach 0 instead of 1 and skip creating the dialog.
		if (progressDialogCount < 0)
			progressDialogCount = 0;
		Log.v(TAG, "dismissProgressDialog: " + progressDialogCount);
		// The dismissed dialog object stays referenced; the next show that reaches 1 replaces it.
		if (progressDialogCount == 0 && progressDialog != null) 
			progressDialog.dismiss();
	}
}
