package com.wellario.mbfx;

import android.util.Log;

import com.facebook.android.Facebook;
import com.wellario.seattleclouds.App;
import com.wellario.util.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member signed in to the owner's member server. The member is also kept in a JavaScript file
 * of the app ("var mbfxContext = {...};"), so that the next start brings the member back.
 */
public class MBFXContext {
	private static final String TAG = "MBFXContext";
	private static final String contextFileName = "mbfxcontext.js";
	private static final String prefix = "var mbfxContext = ";

	private static User sessionUser = null;

	public static Facebook getFacebook() {
		return App.facebook;
	}

	public static User getSessionUser() {
		return sessionUser;
	}

	public static boolean isSessionValid() {
		return sessionUser != null;
	}

	public static void setSessionUser(User user) {
		sessionUser = user;
		try {
			JSONObject json = new JSONObject();
			json.put("username", user.username);
			json.put("userid", user.userid);
			json.put("firstName", user.firstName);
			json.put("lastName", user.lastName);
			FileOutputStream out = new FileOutputStream(contextFile());
			out.write((prefix + json.toString() + ";").getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Log.e(TAG, "setSessionUser: " + e, e);
		}
	}

	public static void invalidateSession() {
		sessionUser = null;
		contextFile().delete();
	}

	/**
	 * Brings back the member of the context file, or no member when there is none.
	 */
	public static void readContextFromJS() {
		sessionUser = null;
		File file = contextFile();
		if (!file.exists()) {
			return;
		}
		try {
			String js = DataUtil.readString(new FileInputStream(file)).trim();
			JSONObject json = new JSONObject(js.substring(prefix.length(), js.length() - 1));
			User user = new User();
			user.username = json.optString("username", null);
			user.userid = json.optString("userid", null);
			user.firstName = json.optString("firstName", null);
			user.lastName = json.optString("lastName", null);
			sessionUser = user;
		} catch (IOException e) {
			Log.e(TAG, "readContextFromJS: " + e, e);
		} catch (JSONException e) {
			Log.e(TAG, "readContextFromJS: " + e, e);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "readContextFromJS: " + e, e);
		}
	}

	private static File contextFile() {
		return new File(App.filesDirPath, contextFileName);
	}
}
