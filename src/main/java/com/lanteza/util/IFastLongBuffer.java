/*
 * Contract for a table of fixed-size entries: sizes and a data source are set first, then
 * allocateBuffer or setData is called, after which get reads one field of an entry and size counts
 * the entries.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void generateIndex();

	public void setData(byte[] data);

	public long get(int index, int field);

	public int size();
}
