/* Stand-in for MSAL's AuthenticationCallback (a sign-in service's answer). */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
	void onSuccess(IAuthenticationResult authenticationResult);
	void onError(MsalException exception);
	void onCancel();
}
