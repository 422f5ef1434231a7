/*
 * Accumulates one RTMP message as its chunks arrive. setSize allocates the body and resets the
 * fill level, addData appends chunk bytes, and isPartial reports whether bytes are still missing.
 * getMessage parses the complete body into AMF values once and caches the result.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

// one command, data or shared-object message read from an RTMP chunk stream
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLevel = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	/**
	 * Calling setSize again discards any data already added, but it does not clear a cached
	 * message.
	 */
	public void setSize(int size)
	{
		this.size = size;
		this.data = new byte[size];
		this.dataLevel = 0;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Adding more than size bytes in total makes arraycopy throw IndexOutOfBoundsException.
	 */
	public void addData(byte[] buffer, int offset, int len)
	{
		System.arraycopy(buffer, offset, data, dataLevel, len);
		dataLevel += len;
	}

	public byte[] getData()
	{
		return data;
	}

	public boolean isPartial()
	{
		return dataLevel < size;
	}

	// the AMF values of the message; AMF3 commands and data (17, 15) start with one 0 byte before them
	public AMFDataList getMessage()
	{
		// Returns null while the message is partial. After the first parse, the cached list is
		// returned even if data is later refilled.
		if (message == null && !isPartial())
		{
			// For example, a type 17 body of 20 bytes starting with 0 is parsed from offset 1,
			// which leaves 19 bytes.
			int offset = (type == 17 || type == 15) && size > 0 && data[0] == 0 ? 1 : 0;
			message = new AMFDataList(ByteBuffer.wrap(data, offset, size - offset));
		}
		return message;
	}
}
