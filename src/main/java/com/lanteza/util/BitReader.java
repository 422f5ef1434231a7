/*
 * Reads bits from a byte range, most significant bit first, keeping a bit position that getInt,
 * getIntSigned and skip all advance.
 */
package com.lanteza.util;

public class BitReader
{
	private byte[] buffer = null;
	private int offset = 0;
	private int lengthBits = 0;
	private int position = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	public BitReader(byte[] buffer, int length)
	{
		this(buffer, 0, length);
	}

	public BitReader(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.lengthBits = length * 8;
	}

	public int getBit()
	{
		// Bit position 10 reads byte offset+1 and shifts it right by 5, taking its third bit from
		// the top; lengthBits is not checked here, so callers rely on remaining().
		int bit = (buffer[offset + (position >> 3)] >> (7 - (position & 7))) & 0x01;
		position++;
		return bit;
	}

	public int getInt(int bits)
	{
		int value = 0;
		for (int i = 0; i < bits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign-extends from the top bit read: with 4 bits, 1110 is 14, and 14 minus 16 gives -2;
		// at 32 bits the int is already signed.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	public void skip(int bits)
	{
		position += bits;
	}

	public int remaining()
	{
		return lengthBits - position;
	}

	public int count()
	{
		return position;
	}
}
