/* Stand-in for MSAL's IAuthenticationResult; the app reads none of its members. */
package com.microsoft.identity.client;

public interface IAuthenticationResult {
}
