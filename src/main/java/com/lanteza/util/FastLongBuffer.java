/*
 * Callers set the entry and field sizes, then either pass a byte array to setData or set a reader
 * and start position and call allocateBuffer. get reads from the array directly, or else loads the
 * page holding the index; generateIndex keeps field 0 of each page's first entry.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

// a table of fixed-size entries of big-endian fields: in memory (setData) or paged in from a reader
public class FastLongBuffer implements IFastLongBuffer
{
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 0;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected byte[] data = null;

	protected byte[] page = null;
	/**
	 * pageFirst is the index of page's first entry, and -1 means nothing is loaded, so the first
	 * get always reads.
	 */
	protected int pageFirst = -1;
	protected int pageEntries = 0;
	protected int count = 0;
	protected long[] pageIndex = null;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	// the entry count of a sample table box stands in the four bytes before its entries
	public void allocateBuffer()
	{
		// Each page holds at least one entry: bufferSize 4096 with 8-byte entries gives 512; a
		// reader must be set before this call.
		pageEntries = Math.max(bufferSize / entrySize, 1);
		page = new byte[pageEntries * entrySize];
		pageFirst = -1;
		byte[] countBytes = new byte[4];
		synchronized(reader)
		{
			reader.seek(startPos - 4);
			reader.read(countBytes, 0, 4);
		}
		count = BufferUtils.byteArrayToInt(countBytes);
	}

	// first value of each page
	public void generateIndex()
	{
		// Requires allocateBuffer first; with count 1000 and 512 entries per page this gives 2
		// pages.
		int pages = (count + pageEntries - 1) / pageEntries;
		pageIndex = new long[pages];
		for (int i = 0; i < pages; i++)
			pageIndex[i] = get(i * pageEntries, 0);
	}

	public synchronized long get(int index, int field)
	{
		// Field f of entry i starts at byte i*entrySize + f*dataSize, so entry 3, field 1 with
		// 8-byte entries and 4-byte fields starts at byte 28.
		if (data != null)
			return BufferUtils.byteArrayToLong(data, index * entrySize + field * dataSize, dataSize);
		int first = index - (index % pageEntries);
		if (first != pageFirst)
		{
			// The last page may be short: with count 1000, the page starting at 512 holds 488
			// entries.
			int len = Math.min(pageEntries, count - first) * entrySize;
			synchronized(reader)
			{
				reader.seek(startPos + (long)first * entrySize);
				reader.read(page, 0, len);
			}
			pageFirst = first;
		}
		return BufferUtils.byteArrayToLong(page, (index - first) * entrySize + field * dataSize, dataSize);
	}

	public int size()
	{
		return data != null ? data.length / entrySize : count;
	}
}
