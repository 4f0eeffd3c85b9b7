package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.wellario.util.StringUtil;
import com.wellario.util.YouTubeEmbedProcessor;

import java.io.InputStream;

/**
 * Shows a page of the app (the "url" extra) or a dynamic page (the "rawHTML" extra). Links the user
 * taps go through App.newPage. A page of type login asks for a user of the page first.
 */
public class WebViewActivity extends Activity {
	private WebView webView;
	private String url;
	private String rawHTML;
	private boolean isOnTab;
	private boolean isAppRootActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			rawHTML = extras.getString("rawHTML");
			isOnTab = extras.getBoolean("isOnTab");
			isAppRootActivity = extras.getBoolean("isAppRootActivity");
		}
		showPage();
	}

	private void showPage() {
		Page page = null;
		if (url != null && App.appConfig != null) {
			page = App.appConfig.getPages().get(StringUtil.getLastPathComponentFromUrl(url));
		}
		if (page != null && page.getPagetype().equals("login")) {
			String redirectURL = App.checkSessionAndGetRedirectURLForPage(page);
			if (redirectURL == null) {
				showLoginForm(page);
			} else {
				showWebView(redirectURL);
			}
		} else {
			showWebView(url);
		}
	}

	private void showLoginForm(final Page page) {
		setContentView(R.layout.login);
		findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String login = ((EditText) findViewById(R.id.usernameTextEdit)).getText().toString();
				String password = ((EditText) findViewById(R.id.passwordTextEdit)).getText().toString();
				if (App.checkAccountUser(login, password, page.getPageid(), true, WebViewActivity.this) != null) {
					App.sessionUserLogin = login;
					App.sessionUserPassword = password;
					// A login tab of the tab screen opens on the user's page from now on.
					if (!isOnTab) {
						MyAppTabActivity.needsContentReload = true;
					}
					showPage();
				}
			}
		});
	}

	private void showWebView(String pageURL) {
		setContentView(R.layout.webview);
		webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				App.newPage(link, WebViewActivity.this);
				return true;
			}
		});

		String appFilesURL = App.getFileURL("");
		if (rawHTML != null) {
			webView.loadDataWithBaseURL(appFilesURL, rawHTML, "text/html", "UTF-8", null);
		} else if (pageURL != null) {
			// A page of the app with YouTube objects shows them as links to the videos.
			String html = null;
			if (pageURL.startsWith(appFilesURL)) {
				InputStream is = App.getFileStream(StringUtil.getLastPathComponentFromUrl(pageURL.substring(appFilesURL.length())));
				if (is != null) {
					html = YouTubeEmbedProcessor.process(is);
				}
			}
			if (html != null) {
				webView.loadDataWithBaseURL(pageURL, html, "text/html", "UTF-8", null);
			} else {
				webView.loadUrl(pageURL);
			}
		}
	}

	public void reloadWebView() {
		if (webView != null) {
			webView.reload();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The root of a web app offers the Sync that the tab screen offers otherwise.
		if (!isAppRootActivity || App.syncDisabled) {
			return false;
		}
		getMenuInflater().inflate(R.menu.sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sync) {
			Intent intent = new Intent(this, AppStarterActivity.class);
			intent.putExtra("startedInApp", true);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
