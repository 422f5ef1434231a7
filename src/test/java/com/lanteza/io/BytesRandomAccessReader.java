/*
 * Serves reads from the given array at the base class's position pos; the open flag only answers
 * isOpen and never blocks a read.
 */
package com.lanteza.io;

/**
 * Test input: a random access reader over bytes made by the test, for the readers whose own file opening stops at a hidden string.
 */
public class BytesRandomAccessReader extends RandomAccessReaderBase
{
	byte[] data;
	boolean open = false;

	public BytesRandomAccessReader(byte[] data)
	{
		this.data = data;
	}

	public void open()
	{
		open = true;
	}

	public void close()
	{
		open = false;
	}

	public boolean isOpen()
	{
		return open;
	}

	public int read(byte[] buf, int off, int len)
	{
		// At or past the end the method returns -1; with 2500 bytes, pos 2400 and len 1200 it
		// copies 100.
		int n = (int)Math.min(len, data.length - pos);
		if (n <= 0)
			return -1;
		System.arraycopy(data, (int)pos, buf, off, n);
		pos += n;
		return n;
	}

	public boolean exists()
	{
		return true;
	}

	public long lastModified()
	{
		return 0;
	}

	public long length()
	{
		return data.length;
	}
}
