/*
 * Collects bytes in memory through write calls at a moving position, growing its array as needed,
 * and hands them out with toArray. Box sizes are patched in place by writeAtomSize. close does
 * nothing, so the buffer stays usable after it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A growable byte buffer written like a file: bootstrap and fragment boxes are built in it, their sizes
 * filled in afterwards with writeAtomSize.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// Never smaller than 16 bytes, even for a zero or negative initial size.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensureCapacity(int size)
	{
		if (size <= buffer.length)
			return;
		// Grows to at least double its size: a 16-byte array asked for 30 bytes becomes 32, and
		// asked for 40 it becomes 40. Only the written length bytes are copied over.
		byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public void write(int value)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)value;
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public long getFilePointer()
	{
		return position;
	}

	/**
	 * Writes at atomPos the size of the box that starts there and ends at the current position.
	 */
	public void writeAtomSize(long atomPos)
	{
		// Overwrites 4 bytes in place without moving position or length, so a 4-byte placeholder
		// must already have been written at atomPos. A box begun at 8, with the position now at
		// 40, gets size 32.
		BufferUtils.intToByteArray(position - (int)atomPos, buffer, (int)atomPos, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}
}
