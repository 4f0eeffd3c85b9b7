package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellario.util.asyncrequester.Requester;
import com.wellario.util.asyncrequester.ResponseListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class SCMyAppsActivity extends Activity implements ResponseListener {

	private static final String TAG = "SCMyAppsActivity";
	
	private WebView mWebView;
	
	/**
	 * Holds what was typed at the last login tap until the server answers, so App's stored
	 * credentials are replaced only after a successful check.
	 */
	public String username;
	public String password;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        refresh();
    }

    private void refresh() {
    	// The flag is static state on App, so it is shared with other screens and also survives
    	// this activity being recreated.
    	if (App.isAuthenticated) {
    		setContentView(R.layout.myapps);
    		
    		Button logoutBtn = (Button) findViewById(R.id.logoutBtn);
            logoutBtn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			// The flag is cleared before saving, so the stored state records the logout,
        			// and refresh then shows the login form.
        			App.isAuthenticated = false;
        			((App)getApplication()).saveLoginInfo();
        			refresh();
        		}
        	});
            
            // Build the link panel.
            mWebView = (WebView) findViewById(R.id.myappsWebView);
            mWebView.setVerticalScrollbarOverlay(true);
            // Scales content laid out for a 320-pixel width to the screen width; see getScale.
            mWebView.setInitialScale(getScale());
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                	int hit = view.getHitTestResult().getType();
                	if (hit == WebView.HitTestResult.ANCHOR_TYPE ||
                			hit == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
                			hit == WebView.HitTestResult.IMAGE_TYPE ||
                			hit == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                			hit == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                			hit == WebView.HitTestResult.UNKNOWN_TYPE
                	) {
	                	if (url.startsWith("app://")) {
	                		startApp(url);
		                    return true;
	                	}
                    }
                	view.loadUrl(url);
                    return true;
                }
            });
            mWebView.loadUrl("http://seattleclouds.com/myapps.aspx?username=" + Uri.encode(App.username));
        }
        else {
        	setContentView(R.layout.login);
        	
        	EditText usernameEdit = (EditText) findViewById(R.id.usernameTextEdit);
        	// Prefills the form with the credentials App currently holds, so after a failed login
        	// it shows the earlier stored values, not the rejected ones.
        	usernameEdit.setText(App.username);
        	EditText passwordEdit = (EditText) findViewById(R.id.passwordTextEdit);
        	passwordEdit.setText(App.password);
        	
        	Button loginBtn = (Button) findViewById(R.id.loginBtn);
            loginBtn.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v){
        			username = ((EditText)findViewById(R.id.usernameTextEdit)).getText().toString();
        			password = ((EditText)findViewById(R.id.passwordTextEdit)).getText().toString();
        			
        			// hide the soft keyboard
        			InputMethodManager inputManager = (InputMethodManager)
        					getSystemService(Context.INPUT_METHOD_SERVICE);
        			 
        			 // Uses the window token of the currently focused view to dismiss the keyboard
        			 // before the request starts.
        			 inputManager.hideSoftInputFromWindow(
        					SCMyAppsActivity.this.getCurrentFocus().getWindowToken(),
        					InputMethodManager.HIDE_NOT_ALWAYS);
        			
        			HttpGet request = new HttpGet("https://seattleclouds.com/auth.ashx?username=" + Uri.encode(username) + "&password=" + Uri.encode(password));

        			// Asynchronous; the result comes back to this activity through
        			// onResponseReceived or onResponseTimeout.
        			Requester.sendRequest(request, SCMyAppsActivity.this);
        		}
        	});
        }
    }
    
    public void onResponseReceived(HttpResponse response)
	{
		try
		{
			BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			StringBuilder total = new StringBuilder();
			String line;
			// readLine drops line breaks, so a body of "ok" followed by a newline still compares
			// equal to "ok" below.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			String code = total.toString();
				
			// Case-insensitive, so "OK" is accepted too. Any other body, such as an error message,
			// is shown to the user as a toast.
			if(code.equalsIgnoreCase("ok")) {
				App.username = username;
				App.password = password;
				App.isAuthenticated = true;
				((App)getApplication()).saveLoginInfo();
			}
			else {
				Toast.makeText(SCMyAppsActivity.this, code, 5).show();
			}
			
			// Runs on both outcomes: success switches to the apps panel, and failure rebuilds the
			// login form.
			refresh();
		}
		catch( Exception e )
		{
			// Any failure while reading the body shows the exception text, and refresh is skipped,
			// so the current view stays.
			Toast.makeText(this, e.toString(), 5).show();
		}
	}
	
	/**
	 * A timeout causes no visible change; the login form stays as it was.
	 */
	public void onResponseTimeout() {}
	
	private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        int width = display.getWidth(); 
        // For example, a 480-pixel-wide display gives 480 / 320 * 100 = 150, and 540 pixels gives
        // 168.75, truncated to 168.
        return (int) (width / 320d * 100);
    }
	
	private void startApp(String url) {
		String parts[] = url.split("/");
		App.appId = parts[parts.length - 1];
		((App)getApplication()).saveRuntimeState();

		Log.v(TAG, "Starting app: " + App.username + "." + App.appId);
		Intent intent = new Intent(this, AppStarterActivity.class);
		intent.putExtra("startedInApp", true);
		startActivity(intent);
	}
	
    @Override
    protected void onResume() {
    	// Clears the per-session login values each time this screen comes to the foreground.
    	App.sessionUserLogin = null;
		App.sessionUserPassword = null;
		
    	super.onResume();
    }
}
