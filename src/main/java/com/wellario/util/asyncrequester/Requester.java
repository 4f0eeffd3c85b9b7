package com.wellario.util.asyncrequester;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Sends a request off the UI thread and hands the answer back on the UI thread through a
 * CallbackWrapper: the response, or a timeout when the server does not answer in time.
 */
public class Requester {
	private static final String TAG = "Requester";
	private static final int defaultTimeoutMs = 30000;

	public static void sendRequest(HttpUriRequest request, ResponseListener listener) {
		sendRequest(request, listener, defaultTimeoutMs);
	}

	public static void sendRequest(final HttpUriRequest request, ResponseListener listener, final int timeoutMs) {
		final Handler handler = new Handler(Looper.getMainLooper());
		final CallbackWrapper callback = new CallbackWrapper(listener);
		// Only the first of the answer and the timeout is handed on.
		final boolean[] handedOn = new boolean[1];

		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (handedOn) {
					if (handedOn[0]) {
						return;
					}
					handedOn[0] = true;
				}
				request.abort();
				callback.isTimeout = true;
				callback.run();
			}
		}, timeoutMs);

		new Thread(new Runnable() {
			public void run() {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
				HttpConnectionParams.setSoTimeout(params, timeoutMs);
				DefaultHttpClient client = new DefaultHttpClient(params);
				HttpResponse response = null;
				try {
					response = client.execute(request);
					if (response.getEntity() != null) {
						// Read here, so the UI thread never waits on the network.
						response.setEntity(new BufferedHttpEntity(response.getEntity()));
					}
				} catch (IOException e) {
					Log.w(TAG, "sendRequest " + request.getURI() + ": " + e);
				} finally {
					client.getConnectionManager().shutdown();
				}
				synchronized (handedOn) {
					if (handedOn[0]) {
						return;
					}
					handedOn[0] = true;
				}
				callback.isTimeout = response == null;
				callback.setResponse(response);
				handler.post(callback);
			}
		}).start();
	}

	/**
	 * The body of the response as text, or "" when it can't be read.
	 */
	public static String getResponseBody(HttpResponse response) {
		try {
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "getResponseBody " + e, e);
			return "";
		}
	}
}
