/*
 * Forwards verbose, debug, info, warning and error messages, with or without a throwable, to
 * Android's Log, but only while the client configuration reports client logging as enabled.
 */
package com.garbero.android.util;

import android.util.Log;

import com.garbero.android.logic.ClientConfig;

public final class LibLog
{
	/**
	 * Private so the class is never instantiated; every method is static.
	 */
	private LibLog()
	{
	}

	/**
	 * The three-argument overloads also hand the throwable to Log.
	 */
	public static void v(String tag, String msg, Throwable tr)
	{
		// The flag is read again on every call rather than cached, so changing the configuration
		// affects the very next message; while disabled, messages are dropped, not queued.
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.v(tag, msg, tr);
		}
	}

	public static void v(String tag, String msg)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.d(tag, msg, tr);
		}
	}

	public static void d(String tag, String msg)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.i(tag, msg, tr);
		}
	}

	public static void i(String tag, String msg)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.w(tag, msg, tr);
		}
	}

	public static void w(String tag, String msg)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.e(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg)
	{
		if (ClientConfig.get().isClientLoggingEnabled())
		{
			Log.e(tag, msg);
		}
	}
}
