/*
 * Delegates every call to a FastLongBuffer it owns, so in-memory data and paging from a reader
 * behave the same, and get narrows each field value to an int.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// the int view of FastLongBuffer's entry table
public class FastIntBuffer implements IFastIntBuffer
{
	protected FastLongBuffer buffer = new FastLongBuffer();

	public void setEntrySize(int entrySize)
	{
		buffer.setEntrySize(entrySize);
	}

	public void setDataSize(int dataSize)
	{
		buffer.setDataSize(dataSize);
	}

	public void setBufferSize(int bufferSize)
	{
		buffer.setBufferSize(bufferSize);
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		buffer.setRandomAccessReader(reader);
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		buffer.setRandomAccessReaderStartPos(startPos);
	}

	public void allocateBuffer()
	{
		buffer.allocateBuffer();
	}

	public void setData(byte[] data)
	{
		buffer.setData(data);
	}

	public int get(int index, int field)
	{
		// The cast keeps the low 32 bits, so fields of up to four bytes come back intact.
		return (int)buffer.get(index, field);
	}

	public int size()
	{
		return buffer.size();
	}
}
