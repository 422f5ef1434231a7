/*
 * The first value that is set is taken as it is; each later value moves the total by the shortest
 * signed step around the wrap.
 */
package com.lanteza.util;

// unwraps a counter of the given bit width (RTP 32-bit, MPEG-TS 33-bit timestamps) into a continuous long
public class RolloverLong
{
	private long range = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
	}

	public void set(long wrapped)
	{
		wrapped &= range - 1;
		if (!isSet)
		{
			value = wrapped;
			isSet = true;
			return;
		}
		// With 8 bits and value 250, a wrapped 4 gives delta 10, and a wrapped 240 gives 246-256 =
		// -10.
		long delta = (wrapped - value) & (range - 1);
		if (delta >= range / 2)
			delta -= range;
		value += delta;
	}

	public void setAbs(long value)
	{
		this.value = value;
		isSet = true;
	}

	public long get()
	{
		return value;
	}
}
