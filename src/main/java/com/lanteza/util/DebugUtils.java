/*
 * Formats values for logs: hex dumps of bytes, durations, UTC timestamps and stack traces as text.
 */
package com.lanteza.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DebugUtils
{
	public static String formatBytes(byte[] data)
	{
		return formatBytes(data, 0, data.length);
	}

	// hex dump, sixteen bytes a line
	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			sb.append(String.format("%02x", data[offset + i] & 0xFF));
			// A newline follows every sixteenth byte and the last byte, so three bytes give "01 02
			// 03" and then a newline.
			sb.append((i % 16) == 15 || i == len - 1 ? '\n' : ' ');
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] data)
	{
		return formatBytesShort(data, 0, data.length);
	}

	public static String formatBytesShort(byte[] data, int offset, int len)
	{
		return BufferUtils.encodeHexString(data, offset, len);
	}

	public static String formatMilliseconds(long millis)
	{
		long seconds = millis / 1000;
		// Hours do not wrap at 24: 3723004 ms gives 01:02:03.004.
		return String.format("%02d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
	}

	public static String formatUtcTime(long millis)
	{
		// A new formatter is made on each call because SimpleDateFormat instances are not
		// thread-safe and this method is static.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	public static String stackTraceToString(Throwable throwable)
	{
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
