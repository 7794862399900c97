package com.talvilin.middleware.publicclasses;

import android.util.Log;

import com.talvilin.middleware.interfaces.OnLog;

/**
 * A class used for logging information to the device's logging utility.
 */
public class UELog
{
	private static final boolean LOG_ENABLED = true;
	private OnLog logger;

	/**
	 * Instantiates a new UE log.
	 * @param logger
	 *            The logging object
	 */
	public UELog(OnLog logger)
	{
		this.logger = logger;
	}

	/**
	 * Logs a debug message.
	 * @param tag
	 *            The log tag
	 * @param msg
	 *            The message being logged
	 */
	public void log(String tag, String msg)
	{
		// Always writes at debug level through android.util.Log. Neither the OnLog logger nor
		// LOG_ENABLED is read here.
		Log.d(tag, msg);
	}

}
