/*
 * Loads the app configuration from "app.xml" (via App.getFileStream) on a background thread,
 * parses it as UTF-8 XML with MyAppConfigHandler, and stores the result in the static
 * App.appConfig. A non-cancelable progress dialog is shown before the work starts and dismissed
 * when it ends. The optional listener is notified afterwards. Because the background step always
 * returns "ok", failures are only logged, the listener still fires, and App.appConfig keeps its
 * earlier value.
 */
package com.wellario.seattleclouds.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.view.WindowManager;

import com.wellario.seattleclouds.App;
import com.wellario.seattleclouds.MyAppConfigHandler;

import java.io.IOException;
import java.io.InputStream;

public class ParseAppConfigAsyncTask extends AsyncTask<String, Integer, String> {
	private static final String TAG = "ParseAppConfigAsyncTask";
	private static final String appConfigFileName = "app.xml";

	private final Activity activity;
	private ProgressDialog dialog;
	/**
	 * Optional; it is only notified on normal completion, not on cancellation.
	 */
	private AsyncTaskListener listener = null;

	public ParseAppConfigAsyncTask(Activity activity) {
		this.activity = activity;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		InputStream is = null;
		MyAppConfigHandler handler = new MyAppConfigHandler();
		try {
			is = App.getFileStream(appConfigFileName);
			Xml.parse(is, Xml.Encoding.UTF_8, handler);
			App.appConfig = handler.getConfig();
		} catch (Exception e) {
			// Any failure, whether opening, parsing or building the config, lands here, so the
			// assignment to App.appConfig is skipped.
			Log.e(TAG, "doInBackground: " + e.toString(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return "ok";
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(this.activity);
		dialog.setMessage("Configuring...");
		// The back key cannot close the dialog; only onPostExecute or onCancelled dismiss it.
		dialog.setCancelable(false);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
        super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Without this, a cancelled task would leave the dialog on screen, since onPostExecute is
		// not called then.
		dialog.dismiss();
	}

	@Override
	protected void onPostExecute(final String success) {
		super.onPostExecute(success);
		dialog.dismiss();
		if (listener != null) {
			listener.asyncTaskFinished();
		}
	}
}
