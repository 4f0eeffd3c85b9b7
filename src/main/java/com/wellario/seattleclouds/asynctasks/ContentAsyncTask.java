package com.wellario.seattleclouds.asynctasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

/**
 * A start-up step on the app's content, run off the UI thread behind a non-cancelable progress
 * dialog; its listener is told on the UI thread once the dialog is gone.
 */
abstract class ContentAsyncTask extends AsyncTask<String, Integer, String> {
	private final Activity activity;
	private final String message;
	private ProgressDialog dialog;
	private AsyncTaskListener listener = null;

	ContentAsyncTask(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	public void setAsyncTaskListener(AsyncTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dialog.dismiss();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		dialog.dismiss();
		if (listener != null) {
			listener.asyncTaskFinished();
		}
	}
}
