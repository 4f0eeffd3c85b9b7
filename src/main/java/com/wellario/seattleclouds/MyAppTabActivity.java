/*
 * Builds the app's root tab screen from the parsed app config: four tabs keyed tab1.html to
 * tab4.html, each launching a mosaic, feedback or web page activity chosen by that page's type. If
 * no config is loaded, it hands control back to AppStarterActivity with startedInApp set, which
 * syncs and parses again and then starts this activity anew. The static selectedTabIndex carries
 * the current tab across such restarts and reloads. The static needsContentReload lets other code
 * request a reload that runs on the next resume.
 */
package com.wellario.seattleclouds;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.wellario.feedback.FeedbackActivity;
import com.wellario.seattleclouds.mosaic.MosaicActivity;

import java.util.ArrayList;

public class MyAppTabActivity extends TabActivity {
	private static final String TAG = "MyAppTabActivity";

	/**
	 * Static so it outlives this instance; loadContent applies it once and then resets it to 0.
	 */
	private static int selectedTabIndex = 0;

    public static boolean needsContentReload = false;

	private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        refreshAppIfNeeded();

        // With no config, refreshAppIfNeeded has already finished this activity, so building the
        // tabs is skipped rather than reading a null config.
        if (App.appConfig != null) {
	    	setContentView(R.layout.main);
	    	loadContent();
        }
    }

    public void loadContent() {
    	try {
    		MyAppConfig config = App.appConfig;
            
	        tabHost = getTabHost();  // The activity TabHost
	        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
	
	        for (int i=1; i<=4; i++) {
	        	Page page = config.getPages().get("tab" + i + ".html");

	            // For a login page, a non-null redirect URL replaces the page with the one named
	            // by its last path segment, e.g. a URL ending in "/members.html" looks up
	            // members.html; if that lookup fails, page is null and the tab falls back to
	            // tabN.html.
	            if (page != null && page.getPagetype().equals("login")) {
					String tabLoginRedirectURL = App.checkSessionAndGetRedirectURLForPage(page);
					if (tabLoginRedirectURL != null) {
						String[] urlComponents = tabLoginRedirectURL.split("\\/");
						String pageId = urlComponents[urlComponents.length - 1];
						page = App.appConfig.getPages().get(pageId);
					}
				}

	        	// Create an Intent to launch an Activity for the tab
	        	Intent intent;
	
		        if (page != null && page.getPagetype().equalsIgnoreCase("mosaic")) {
		        	intent = new Intent().setClass(this, MosaicActivity.class);
		        	intent.putParcelableArrayListExtra("mosaicimages", (ArrayList) page.mosaicImages);
		        }
		        else if (page != null && page.getPagetype().equalsIgnoreCase("feedback")) {
		        	intent = new Intent(this, FeedbackActivity.class);
		        	intent.putParcelableArrayListExtra("feedbackfields", (ArrayList) page.fields);
					intent.putExtra("headerimage", page.getHeaderimage());
					intent.putExtra("pageid", page.getPageid());
					intent.putExtra("sendtoaddress", page.getSendtoaddress());
					intent.putExtra("submitbutton", page.getSubmitbutton());
					intent.putExtra("confirmmessage", page.getConfirmmessage());
		        }
		        else {
		        	// Web page
		        	intent = new Intent().setClass(this, WebViewActivity.class);
		        	// Pages of any other type, or no page at all, open in a web view.
		        	if (page != null) {
		        		intent.putExtra("url", App.getFileURL(page.getPageid()));
		        	}
		        	else {
		        		intent.putExtra("url", App.getFileURL("tab" + i + ".html"));
		        	}
					intent.putExtra("isOnTab", true);
		        }

                // Label and icon come from the props keys tabNtext and tabNicon, e.g. tab3text and
                // tab3icon when i is 3.
                Drawable tabIcon = App.getScaledDrawable(config.getProps().get("tab" + i + "icon"));
	            spec = tabHost.newTabSpec("tab" + i + ".html").setIndicator(config.getProps().get("tab" + i + "text"),
	                              tabIcon)
	                          .setContent(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

	            tabHost.addTab(spec);
	        }
	
	        tabHost.setCurrentTab(selectedTabIndex);
	        // Reset so a later start with no saved tab opens the first one.
	        selectedTabIndex = 0;
    	}
    	catch (Exception ex) {
			// Any exception is only logged; tabs added before it stay on screen.
			Log.e(TAG, "loadContent: " + ex.toString(), ex);
    	}
    }
    
    public void reloadContent() {
    	// Saved so the recreated activity reopens on the same tab; with CLEAR_TOP on a standard
    	// launch, the current instance is finished and a new one runs onCreate.
    	selectedTabIndex = tabHost.getCurrentTab();
    	
    	Intent intent = new Intent(this, MyAppTabActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    }

    private void refreshAppIfNeeded() {
        if (App.appConfig == null) {
            Log.v(TAG, "Refreshing the app...");
            Intent intent = new Intent(this, AppStarterActivity.class);
            intent.putExtra("startedInApp", true);
            startActivity(intent);

            this.finish();
        }
    }
    
    // --------------------  Options Menu utility methods --------------------------------
    
    private void syncContent() {
    	Intent intent = new Intent(this, AppStarterActivity.class);
        intent.putExtra("startedInApp", true);
		startActivity(intent);
    	
    	this.finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = true;
        // Returning false keeps the menu from showing, so sync cannot be triggered when it is
        // disabled.
        if (App.syncDisabled) {
            retVal = false;
        }
        else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.sync, menu);
        }
        return retVal;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case R.id.sync:
            	// Remembered so the activity started after the sync reopens this tab.
            	selectedTabIndex = tabHost.getCurrentTab();
                syncContent();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onResume() {
        if (needsContentReload) {
            // Cleared first so the new instance's own onResume does not reload again.
            needsContentReload = false;
            reloadContent();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        App.soundEffectsPlayer.stop();
        App.backgroundMediaPlayer.stop();
        super.onDestroy();
    }
}
