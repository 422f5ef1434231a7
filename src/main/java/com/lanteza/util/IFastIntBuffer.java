/*
 * The int-valued table contract that FastIntBuffer implements: the same setters, allocateBuffer,
 * setData and size as IFastLongBuffer, but get returns an int and there is no generateIndex.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	public void setData(byte[] data);

	public int get(int index, int field);

	public int size();
}
