/* Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): an error answered by the service. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
