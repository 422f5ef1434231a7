/*
 * Byte-level helpers: integers to and from byte arrays of a chosen length and byte order,
 * ISO-8859-1 strings, hex text, a prefix test and a table-driven MPEG-2 CRC-32. Every integer
 * conversion goes through byteArrayToLong or the private longToByteArray, and both default to
 * big-endian.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	private static final int[] CRC32_TABLE = new int[256];

	static
	{
		// MPEG-2 CRC-32: polynomial 0x04C11DB7, most significant bit first
		for (int i = 0; i < 256; i++)
		{
			// Each entry starts with its index in the top byte; eight rounds shift out the top bit
			// and XOR in the polynomial whenever that bit was set.
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			CRC32_TABLE[i] = crc;
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		return byteArrayToInt(buf, 0, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset)
	{
		return byteArrayToInt(buf, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len)
	{
		return byteArrayToInt(buf, offset, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int offset, int len, boolean littleEndian)
	{
		// The cast keeps the low 32 bits: bytes ff ff ff fe give 4294967294 as a long and -2 as an
		// int.
		return (int)byteArrayToLong(buf, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int offset, int len)
	{
		return (short)byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len)
	{
		return byteArrayToLong(buf, offset, len, false);
	}

	public static long byteArrayToLong(byte[] buf, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + (littleEndian ? len - 1 - i : i)] & 0xFF);
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return longToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value, len);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int offset, int len)
	{
		longToByteArray(value, buf, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] buf, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// The low byte is written first, into the last slot for big-endian, so 258 with len 2
			// gives 01 02; value >>= 8 shifts in sign bits, so -1 with len 8 gives eight ff bytes.
			buf[offset + (littleEndian ? i : len - 1 - i)] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Advances the buffer by two bytes and returns a value from 0 to 65535.
		return buffer.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, 0 to 255, with nothing lost.
		return new String(buf, offset, len, StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// An empty prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int offset, int len)
	{
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
		{
			sb.append(HEX_CHARS[(buf[i] >> 4) & 0x0F]);
			sb.append(HEX_CHARS[buf[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd-length string drops its last character, and a non-hex pair throws
		// NumberFormatException.
		byte[] buf = new byte[str.length() / 2];
		for (int i = 0; i < buf.length; i++)
			buf[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return buf;
	}

	// MPEG-2 section CRC-32 over buf[offset, offset+len), returned with its first byte to send in the low byte
	public static int doCRC32(int crc, byte[] buf, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ CRC32_TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}
}
