/* Stand-in for MSAL's MsalException: a failed sign-in. */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

	public MsalException(String message) {
		super(message);
	}
}
