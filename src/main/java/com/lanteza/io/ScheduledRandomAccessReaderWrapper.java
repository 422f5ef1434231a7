/*
 * Lets a reader be read sequentially as an InputStream, with reading done ahead in blocks. Each
 * block is a ReadAhead task that seeks, fills a block and hands it over through waitForData. When
 * the current block runs out, fill swaps the finished one in, and checkTrigger starts the next one
 * early. seek, open and close reset the position and first wait for any pending task; the metadata
 * calls go straight to the wrapped reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a random access reader that reads in blocks of readAheadSize bytes. When
 * fewer than readAheadTrigger bytes of the current block are left, the next block is read on the
 * VHost's IO scheduler (or at once, without a stream), so that it is ready when the reader gets there.
 */
public class ScheduledRandomAccessReaderWrapper extends InputStream implements IRandomAccessReader
{
	IMediaStream stream = null;
	IRandomAccessReader reader = null;
	int readAheadSize = 16384;
	int readAheadTrigger = 8192;
	/**
	 * buffer is the current block, which starts at file position bufferFilePos; bufferPos is the
	 * next byte in it to hand out.
	 */
	byte[] buffer = new byte[0];
	int bufferPos = 0;
	long bufferFilePos = 0;
	/**
	 * The one pending read-ahead, or null; every path that drops or replaces it waits for it
	 * first, so at most one block read is in flight.
	 */
	ReadAhead next = null;

	class ReadAhead implements Runnable
	{
		long filePos;
		byte[] data = null;
		boolean done = false;

		ReadAhead(long filePos)
		{
			this.filePos = filePos;
		}

		public void run()
		{
			byte[] block = new byte[readAheadSize];
			int len = 0;
			// Seek and read run as one step under the reader's lock, so other holders of the same
			// reader that lock it this way cannot move its position in between.
			synchronized(reader)
			{
				reader.seek(filePos);
				// Stops when the block is full or the reader returns nothing more; a short final
				// block is kept at its real length.
				while (len < block.length)
				{
					int read = reader.read(block, len, block.length - len);
					if (read <= 0)
						break;
					len += read;
				}
			}
			byte[] result = new byte[len];
			System.arraycopy(block, 0, result, 0, len);
			synchronized(this)
			{
				data = result;
				done = true;
				notifyAll();
			}
		}

		synchronized byte[] waitForData()
		{
			while (!done)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait; with no data yet the block comes back empty, and
					// fill treats that as the end of input.
					break;
				}
			}
			return data == null ? new byte[0] : data;
		}
	}

	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int readAheadSize, int readAheadTrigger)
	{
		this.stream = stream;
		this.reader = reader;
		this.readAheadSize = readAheadSize;
		this.readAheadTrigger = readAheadTrigger;
	}

	private final void schedule(long filePos)
	{
		next = new ReadAhead(filePos);
		if (stream != null)
			stream.getStreams().getVHost().getIOScheduler().executeRaw(next);
		else
			next.run();
	}

	public void open()
	{
		// Starts reading wherever the wrapped reader's pointer currently stands.
		seek(reader.getFilePointer());
	}

	public void seek(long filePos)
	{
		if (next != null)
			next.waitForData();
		next = null;
		buffer = new byte[0];
		bufferPos = 0;
		bufferFilePos = filePos;
	}

	public long getFilePointer()
	{
		return bufferFilePos + bufferPos;
	}

	private final boolean fill()
	{
		long filePos = bufferFilePos + buffer.length;
		// A pending read-ahead for some other position is waited out before a new one replaces it.
		if (next == null || next.filePos != filePos)
		{
			if (next != null)
				next.waitForData();
			schedule(filePos);
		}
		byte[] data = next.waitForData();
		next = null;
		bufferFilePos = filePos;
		buffer = data;
		bufferPos = 0;
		return data.length > 0;
	}

	private final void checkTrigger()
	{
		// With 16384-byte blocks and a trigger of 8192, the next block is scheduled once 8192 or
		// fewer bytes of the current one remain; buffer.length > 0 stops it scheduling past an end
		// already reached.
		if (next == null && buffer.length > 0 && buffer.length - bufferPos <= readAheadTrigger)
			schedule(bufferFilePos + buffer.length);
	}

	public int read() throws IOException
	{
		if (bufferPos >= buffer.length && !fill())
			return -1;
		int value = buffer[bufferPos++] & 0xFF;
		checkTrigger();
		return value;
	}

	public int read(byte[] b, int off, int len)
	{
		if (len <= 0)
			return 0;
		int total = 0;
		while (total < len)
		{
			if (bufferPos >= buffer.length && !fill())
				break;
			int count = Math.min(len - total, buffer.length - bufferPos);
			System.arraycopy(buffer, bufferPos, b, off + total, count);
			bufferPos += count;
			total += count;
		}
		checkTrigger();
		// Returns -1 only when nothing could be read.
		return total == 0 ? -1 : total;
	}

	public void close()
	{
		// Waits for a pending read-ahead and drops the buffer; the wrapped reader itself is not
		// closed here.
		if (next != null)
			next.waitForData();
		next = null;
		buffer = new byte[0];
		bufferPos = 0;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public boolean exists()
	{
		return reader.exists();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

	public long length()
	{
		return reader.length();
	}

	public void setDirecton(int direction)
	{
		reader.setDirecton(direction);
	}

	public String getPath()
	{
		return reader.getPath();
	}
}
