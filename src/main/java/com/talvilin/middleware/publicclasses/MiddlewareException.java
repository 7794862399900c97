package com.talvilin.middleware.publicclasses;

/**
 * An Exception thrown by the middleware.
 */
@SuppressWarnings("serial")
public class MiddlewareException extends Exception
{

	/**
	 * Takes only a message; there is no constructor that keeps an underlying cause.
	 */
	public MiddlewareException(String message)
	{
		super(message);
	}

}
