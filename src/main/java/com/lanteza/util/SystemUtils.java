/*
 * Holds the locale and time zones of the process, each read once when the class loads, and static
 * helpers. The helpers expand ${name} placeholders in strings, turn milliseconds into a 64-bit NTP
 * timestamp, and install the Bouncy Castle security provider on demand through reflection.
 * Placeholder expansion scans left to right and copies the text between matches unchanged.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces each ${name} with its value from vars, else the system property, else the environment variable
	public static String expandEnvironmentVariables(String str, Map<String, String> vars)
	{
		if (str == null)
			return null;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// A ${ with no closing brace ends the scan, so the final append copies the rest, ${
			// included, unchanged.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			String value = vars != null ? vars.get(name) : null;
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			sb.append(str, pos, start);
			// A name that none of the three sources knows is kept as written, so a${x}b with no x
			// stays a${x}b.
			sb.append(value != null ? value : str.substring(start, end + 1));
			pos = end + 1;
		}
		// Appends the text after the last match, or the whole string when it holds no placeholder.
		sb.append(str.substring(pos));
		return sb.toString();
	}

	// 64-bit NTP timestamp: seconds since 1900 in the high word, the fraction in the low word
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// For 1500 ms: the seconds are 1 plus the epoch offset, and 500 shifted left by 32 then
		// divided by 1000 gives 2^31, half a second as the fraction.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		// Returns early when a provider named BC is already installed; because the method is
		// synchronized, two callers cannot both add it.
		if (Security.getProvider("BC") != null)
			return;
		try
		{
			// The class is loaded by name, so when the library is missing an error is logged and
			// nothing is thrown.
			Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SystemUtils.class).error("SystemUtils.addBouncyCastleSecurityProvider: " + e.toString());
		}
	}
}
