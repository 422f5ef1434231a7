/*
 * Encodes to and decodes from Base64 with the JDK codec, breaking encoded output into lines unless
 * DONT_BREAK_LINES is set.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final byte[] LINE_SEPARATOR = {'\n'};

	// hands its text back as it is
	public static String copyValueOf(String text, int key)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Without the flag, the MIME encoder breaks the output every 76 characters with a bare
		// newline and adds none at the end.
		java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0 ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(76, LINE_SEPARATOR);
		byte[] data = new byte[len];
		// Only source[off, off+len) is encoded, and that range must lie inside source.
		System.arraycopy(source, off, data, 0, len);
		return new String(encoder.encode(data), StandardCharsets.US_ASCII);
	}

	public static byte[] decode(String s)
	{
		// The MIME decoder skips line breaks and other characters outside the alphabet, so output
		// from either mode decodes.
		return java.util.Base64.getMimeDecoder().decode(s);
	}
}
