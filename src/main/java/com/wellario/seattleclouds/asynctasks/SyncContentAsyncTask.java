package com.wellario.seattleclouds.asynctasks;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.wellario.seattleclouds.App;
import com.wellario.util.DataUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Updates the app's files from the content host: http://host/username/appId/ lists the app's file
 * names one per line, and each is fetched from beside it. A host that can't be reached leaves the
 * content as it was.
 */
public class SyncContentAsyncTask extends ContentAsyncTask {
	private static final String TAG = "SyncContentAsyncTask";
	private static final int timeoutMs = 15000;

	public SyncContentAsyncTask(Activity activity) {
		super(activity, "Syncing...");
	}

	@Override
	protected String doInBackground(String... params) {
		String baseUrl = "http://" + App.host + "/" + Uri.encode(App.username) + "/" + Uri.encode(App.appId) + "/";
		try {
			URLConnection connection = new URL(baseUrl).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			String listing = DataUtil.readString(connection.getInputStream());
			new File(App.getAppFilePath()).mkdirs();
			for (String line : listing.split("\n")) {
				String name = line.trim();
				if (name.length() > 0) {
					App.saveRemoteFileToLocalDir(baseUrl + name, App.getAppFilePath() + "/" + name);
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "Content host not reached, the content stays as it was: " + e);
		}
		return "ok";
	}
}
