/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a sign-in dialog error. */
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
