/*
 * Screen that posts the typed email address to the URL passed in the "forgotPasswordURL" intent
 * extra and shows the server's reply in a label. A button click runs getPasswordAction, which
 * clears the label, hides the keyboard, builds a form-encoded POST, opens the progress dialog and
 * hands the request to Requester. The reply comes back through the ResponseListener callbacks,
 * which close the dialog and show the body or a timeout alert.
 */
package com.wellario.mbfx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class ForgotPasswordActivity extends Activity implements ResponseListener {
	private static final String TAG = "ForgotPasswordActivity";
	private EditText emailET = null;
	private Button getPasswordBtn = null;
	private TextView responseTV = null;
	
	/**
	 * Counts open show requests so overlapping requests share one dialog that closes only when the
	 * last one finishes.
	 */
	private int progressDialogCount = 0;
	private ProgressDialog progressDialog = null;
	private String forgotPasswordURL = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbfx_forgot_password);
            
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
           	// Left null when the intent carries no extras or no such key.
           	forgotPasswordURL = extras.getString("forgotPasswordURL");
        }            
        emailET = (EditText)findViewById(R.id.mbfx_get_password_textedit);
        responseTV = (TextView)findViewById(R.id.mbfx_get_password_response_label);
        getPasswordBtn = (Button)findViewById(R.id.mbfx_get_password_button);
        getPasswordBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				getPasswordAction();				
			}			
		});        
	}
	
	private void getPasswordAction() {
		String email;
		try {
			// Cleared first so an earlier reply is not read as the answer to this request.
			responseTV.setText(""); // reset response label
			email = emailET.getText().toString();
			InputMethodManager inputManager = (InputMethodManager)
            	getSystemService(Context.INPUT_METHOD_SERVICE); 
            // Hides the soft keyboard so the reply label can be seen.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
            		InputMethodManager.HIDE_NOT_ALWAYS);
            HttpPost postMethod = new HttpPost(forgotPasswordURL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("email", email));
			// UrlEncodedFormEntity can throw UnsupportedEncodingException; it is thrown before
			// showProgressDialog, so on that path no dialog is opened and nothing is sent.
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			showProgressDialog();
			// Passing this as listener sends the outcome to onResponseReceived or
			// onResponseTimeout.
			Requester.sendRequest(postMethod, this);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getPasswordAction: " + e, e);
		}
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
    	dismissProgressDialog();
        // The raw response body goes straight into the label, so whatever text the server returns
        // is what the user sees.
        String respStr = Requester.getResponseBody(response);
        responseTV.setText(respStr);		
	}

	@Override
	public void onResponseTimeout() {
    	dismissProgressDialog();
    	DialogUtil.showAlert(ForgotPasswordActivity.this, "ERROR", "Server is NOT responding.");		
	}

	private synchronized void showProgressDialog() {
    	progressDialogCount ++;
    	Log.v(TAG, "showProgressDialog: " + progressDialogCount);
    	// Only the change from 0 to 1 builds and shows a dialog; later calls just raise the count.
    	if (progressDialogCount == 1) {
            progressDialog = new ProgressDialog(this);               
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(true);
            progressDialog.setTitle("Retrieving Password");
            progressDialog.setOnCancelListener(
            		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
							}

            		}
            );
            progressDialog.show();
    	}    	
    }	
    
	private synchronized void dismissProgressDialog() {
    	progressDialogCount --;
    	// Clamped so an extra dismiss cannot push the count below zero, which would stop the next
    	// show from reaching 1.
    	if (progressDialogCount < 0) progressDialogCount = 0;
    	Log.v(TAG, "dismissProgressDialog: " + progressDialogCount);
    	if (progressDialogCount == 0 && progressDialog != null) {
    		progressDialog.dismiss(); 
    	}
    }	
}
