/*
 * Per-response tally of bytes queued, bytes sent and packets still outstanding, plus a free
 * key/value map. None of it is synchronized, so ClientWriteListener changes it only inside its own
 * locked methods.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseTracker
{
	private long size = 0;
	private long sent = 0;
	private int packetCount = 0;
	private Map<Object, Object> info = new HashMap<Object, Object>();

	public long incTotalSize(int bufSize)
	{
		size += bufSize;
		return size;
	}

	public void incSent(long bytesWritten)
	{
		sent += bytesWritten;
	}

	public long getSize()
	{
		return size;
	}

	public long getSent()
	{
		return sent;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	/**
	 * Returns the count after the decrement, so a caller can tell the last packet has finished
	 * when the result is 0.
	 */
	public int decPacketCount()
	{
		return --packetCount;
	}

	public void putInfo(Object key, Object value)
	{
		info.put(key, value);
	}

	public Object getInfo(Object key)
	{
		return info.get(key);
	}
}
