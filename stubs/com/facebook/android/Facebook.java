/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). It signs nobody in: authorize
 * cancels unless a test's own call to setProfile has given it the profile of a signed-in user.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String profileJson = null;
	private boolean sessionValid = false;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** For tests only: the "me" profile (JSON with id, first_name, last_name) of the user who signs in. */
	public void setProfile(String profileJson) {
		this.profileJson = profileJson;
	}

	public void authorize(Activity activity, DialogListener listener) {
		if (profileJson == null) {
			listener.onCancel();
		} else {
			sessionValid = true;
			listener.onComplete(new Bundle());
		}
	}

	/** The stand-in starts no sign-in activity, so no result ever comes back to it. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!sessionValid || !"me".equals(graphPath)) {
			throw new IOException("No session for " + graphPath + " with app " + appId);
		}
		return profileJson;
	}
}
