package com.wellario.seattleclouds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import com.admob.android.ads.AdManager;
import com.wellario.mbfx.MBFXContext;
import com.wellario.seattleclouds.asynctasks.AsyncTaskListener;
import com.wellario.seattleclouds.asynctasks.InitContentAsyncTask;
import com.wellario.seattleclouds.asynctasks.ParseAppConfigAsyncTask;
import com.wellario.seattleclouds.asynctasks.SyncContentAsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runs the startup chain, which is content init, then sync, then config parsing, then startApp.
 * Each task starts the next one from its finish listener, so the steps never overlap.
 */
public class AppStarterActivity extends Activity {

    private static final String TAG = "AppStarterActivity";
    private static final String splashScreenFileName = "Default.png";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MyAppTabActivity passes startedInApp when it refreshes or syncs. That forces the splash
        // path even for a SeattleClouds app.
        boolean startedInApp = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            startedInApp = extras.getBoolean("startedInApp");
        }
        // If this is a SeattleClouds app, start without any splash screen.
        if (App.isSeattleClouds && ! startedInApp) {
            Intent intent = new Intent(this, SCAppTabActivity.class);
            startActivity(intent);
            this.finish();
        }
        // If this is a proprietary server app, start with the splash screen displayed.
        else {
            setContentView(R.layout.app_starter);
            ImageView splashScreenImageView = (ImageView) findViewById(R.id.splashScreenImage);
            // This splash comes from App.getDrawable; if none is found, the layout's default image
            // stays.
            Drawable splashScreen = App.getDrawable(splashScreenFileName);
            if (splashScreen != null) {
                splashScreenImageView.setImageDrawable(splashScreen);
            }

            // SeattleClouds apps always sync here, even when syncDisabled is set. Only other apps
            // honour that flag.
            if (App.isSeattleClouds) {
                executeSyncContentTask();
            }
            else if (! App.syncDisabled && ! App.fileExistsInFilesDir("app.xml")) {
                // No content synced yet, get the splashscreen from the assets directory
                splashScreen = getSplashScreenFromAssets();
                if (splashScreen != null) {
                    splashScreenImageView.setImageDrawable(splashScreen);
                }

                // This is the first start of the App, do initialization.
                executeInitContentTask();
            }
            else if (! App.syncDisabled){
                // Content was already initialized, so init is skipped and only the sync runs.
                executeSyncContentTask();
            }
            else {
                // With sync disabled, the config is parsed straight from existing content.
                executeParseAppConfigTask();
            }

        }
    }

    /**
     * Returns null if Main/Default.png is missing from assets. The stream is always closed, and
     * errors on close are ignored.
     */
    private Drawable getSplashScreenFromAssets() {
        InputStream is = null;
        Drawable splashScreen = null;
        try {
            is = App.assetManager.open("Main/" + splashScreenFileName);
            splashScreen = Drawable.createFromStream(is, splashScreenFileName);
        }
        catch (IOException ex) {
            Log.i(TAG, "Splashscreen not found in assets");
            return null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        return splashScreen;
    }


    /**
     * Init must finish before sync starts, because sync is launched from the init listener.
     */
    private void executeInitContentTask() {
        Log.v(TAG, "First app start, initializing...");
        InitContentAsyncTask initTask = new InitContentAsyncTask(this);
        initTask.setAsyncTaskListener(new AsyncTaskListener() {
            public void asyncTaskFinished() {
                executeSyncContentTask();
            }
        });
        initTask.execute();
    }

    private void executeSyncContentTask() {
        Log.v(TAG, "Syncing content...");
        SyncContentAsyncTask syncTask = new SyncContentAsyncTask(this);
        syncTask.setAsyncTaskListener(new AsyncTaskListener() {
            public void asyncTaskFinished() {
                executeParseAppConfigTask();
            }
        });
        syncTask.execute();
    }

    private void executeParseAppConfigTask() {
        Log.v(TAG, "Parsing app config file...");
        ParseAppConfigAsyncTask parseAppConfigTask = new ParseAppConfigAsyncTask(this);
        parseAppConfigTask.setAsyncTaskListener(new AsyncTaskListener() {
            public void asyncTaskFinished() {
                startApp();
            }
        });
        parseAppConfigTask.execute();
    }

    /**
     * Sets up AdMob banners for the app, either using a default publisher id,
     * or the user's publisher id (if specified in app.xml).
     */
    private void setupAdMob() {
        // Without a config (app.xml broken or missing) the start goes on with the default id.
        String pubId = App.appConfig == null ? null : App.appConfig.getAdMobPublisherId();
        // A null or empty id falls back to the default publisher id, as does an id that AdManager
        // rejects.
        if (pubId == null || pubId.length() == 0) {
            Log.v(TAG, "Setting default AdMob Publisher ID");
            AdManager.setPublisherId(App.defaultAdMobPublisherId);
        }
        else {
            Log.v(TAG, "Setting user's AdMob Publisher ID");
            try {
                AdManager.setPublisherId(pubId);
            }
            catch (IllegalArgumentException ex) {
                Log.w(TAG, "setupAdMob: " + ex, ex);
                Log.v(TAG, "Setting default AdMob Publisher ID");
                AdManager.setPublisherId(App.defaultAdMobPublisherId);
            }
        }
        // Set Emulator as a test device
        String[] testDevices = new String[1];
        testDevices[0] = "emulator";
        AdManager.setTestDevices(testDevices);
    }

    /**
     * Runs after the config is parsed. If template.wellario exists, the root becomes a web view of
     * index.html; otherwise it is the tab activity.
     */
    private void startApp() {
        setupAdMob();

        MBFXContext.readContextFromJS();

        if (App.fileExists("template.wellario")) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", App.getFileURL("index.html"));
            intent.putExtra("isAppRootActivity", true);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, MyAppTabActivity.class);
            startActivity(intent);
        }

        // Close the starting Activity
        this.finish();
    }
}
