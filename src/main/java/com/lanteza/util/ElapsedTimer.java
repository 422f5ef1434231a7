/*
 * Measures wall-clock time since construction and formats it as milliseconds, seconds or text.
 */
package com.lanteza.util;

import java.util.Date;

public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		long seconds = getTime() / 1000;
		// 90061000 ms gives "1 days 01:01:01", and the day count has no upper bound.
		return String.format("%d days %02d:%02d:%02d", seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
	}

	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}
