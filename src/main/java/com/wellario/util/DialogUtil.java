package com.wellario.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtil {

	/**
	 * Shows a message with an OK button that closes it. A null title shows the message alone.
	 */
	public static void showAlert(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
}
