/*
 * Result of a login attempt: whether it succeeded and which kind of login it was, FULL or
 * DBFLEET_ONLY, both set once in the constructor.
 */
package com.lorrilia.helpers;

public class LoginHelper
{
    // required
    private boolean successfulLogin;
    private LoginType loginType;

    public LoginHelper(boolean successfulLogin, LoginType loginType)
    {
        this.successfulLogin = successfulLogin;
        this.loginType = loginType;
    }

    public boolean getSuccessfulLogin(){ return this.successfulLogin; }
    public LoginType getLoginType(){ return this.loginType; }

    public enum LoginType
    {
        FULL,
        DBFLEET_ONLY
    }
}
