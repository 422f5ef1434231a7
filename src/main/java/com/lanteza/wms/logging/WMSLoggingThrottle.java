/*
 * Returns true on the first call and afterwards at most once every 10000 ms. It is synchronized,
 * so concurrent callers cannot both pass.
 */
package com.lanteza.wms.logging;

/**
 * Lets a repeated log message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLog = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLog == -1 || now - lastLog >= interval)
		{
			lastLog = now;
			return true;
		}
		return false;
	}
}
