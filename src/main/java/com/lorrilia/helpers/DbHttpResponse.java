package com.lorrilia.helpers;

/**
 * An HTTP status code and the response body; code 9999 means the request threw.
 */
public class DbHttpResponse
{
    public final int code;
    public final String body;

    public DbHttpResponse(int code, String body)
    {
        this.code = code;
        this.body = body;
    }
}
