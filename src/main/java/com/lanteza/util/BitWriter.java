/*
 * Writes values into a caller's byte array bit by bit, most significant bit first, and counts the
 * bits written.
 */
package com.lanteza.util;

public class BitWriter
{
	private byte[] buffer = null;
	private int position = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			int index = position >> 3;
			int mask = 0x80 >> (position & 7);
			// Ones are set and zeros cleared, so the array need not start out zeroed.
			if (((value >> i) & 0x01) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			position++;
		}
	}

	public int count()
	{
		return position;
	}
}
