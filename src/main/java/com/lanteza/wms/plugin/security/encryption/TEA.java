/*
 * Decrypts hex-encoded TEA ciphertext into UTF-8 text. decrypt turns each pair of hex digits into
 * a byte, then runs 32 rounds backwards on each 8-byte block in place. Words are read and written
 * big-endian through getInt and putInt. Trailing zero bytes are stripped at the end.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.StandardCharsets;

/**
 * The Tiny Encryption Algorithm (32 cycles) on 8 byte blocks. The message is hex text; the key is the first
 * 16 bytes of the key text, zero padded; the plain text is zero padded to whole blocks.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	public static String decrypt(String msg, String key)
	{
		int[] k = toKey(key);
		// Odd-length text drops its last digit, and a non-hex pair throws NumberFormatException.
		// For example, 32 hex digits give 16 bytes, which is two blocks.
		byte[] data = new byte[msg.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)Integer.parseInt(msg.substring(i * 2, i * 2 + 2), 16);
		if (data.length % 8 != 0)
			throw new IllegalArgumentException("TEA: message is not a whole number of blocks");

		for (int off = 0; off < data.length; off += 8)
		{
			int v0 = getInt(data, off);
			int v1 = getInt(data, off + 4);
			// The rounds run in reverse, so sum starts at its value after 32 forward rounds. int
			// overflow wraps here just as it does in the forward direction.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInt(data, off, v0);
			putInt(data, off + 4, v1);
		}

		int len = data.length;
		// Zero padding is removed by scanning from the end, so plain text that really ended in
		// zero bytes comes back shorter.
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}

	private static int[] toKey(String key)
	{
		byte[] kb = new byte[16];
		byte[] src = key.getBytes(StandardCharsets.UTF_8);
		// Key text longer than 16 bytes is cut, and shorter key text leaves the remaining key
		// bytes zero.
		System.arraycopy(src, 0, kb, 0, Math.min(src.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = getInt(kb, i * 4);
		return k;
	}

	private static int getInt(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}
}
