package com.talvilin.middleware.interfaces;

/**
 * an interface for logging used by the Middleware libraries
 */
public interface OnLog
{
	/**
	 * logs a string
	 * 
	 * @param string
	 *            the string to log
	 */
	public abstract void onLog(String string);

	/**
	 * logs a trace string
	 * 
	 * @param string
	 *            the string to log
	 */
	public abstract void onLogTrace(String string);
}
