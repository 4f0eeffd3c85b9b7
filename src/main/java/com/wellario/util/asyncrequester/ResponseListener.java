package com.wellario.util.asyncrequester;

import org.apache.http.HttpResponse;

/**
 * Receives the answer of a request sent with Requester, on the UI thread.
 */
public interface ResponseListener {
	void onResponseReceived(HttpResponse response);

	/** The server did not answer in time, or could not be reached. */
	void onResponseTimeout();
}
