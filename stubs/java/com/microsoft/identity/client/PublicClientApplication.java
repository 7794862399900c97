/*
 * Stand-in for the Microsoft identity client (MSAL), a sign-in service that is not rebuilt. It
 * answers as MSAL does when the sign-in service can't be reached: every token request ends in
 * onError, on the main thread. It issues no token.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

public class PublicClientApplication {

	private final String clientId;

	public PublicClientApplication(Context context, String clientId) {
		this.clientId = clientId;
	}

	public void acquireToken(Activity activity, final String[] scopes, final AuthenticationCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onError(new MsalException("device_network_not_available: the sign-in service for client "
						+ clientId + " can't be reached."));
			}
		});
	}
}
