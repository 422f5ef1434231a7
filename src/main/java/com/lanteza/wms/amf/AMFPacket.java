/*
 * The byte array is sized to size up front. addData fills it in order and addDataEx fills it at
 * any position. dataLevel tracks how far it is filled, so getMissing can tell how many bytes
 * remain.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// one media or data message: its type, stream, timecodes and bytes
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = new byte[0];
	private int dataLevel = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return data;
	}

	// appends bytes and returns how many are still missing
	public int addData(byte[] buffer, int offset, int len)
	{
		System.arraycopy(buffer, offset, data, dataLevel, len);
		dataLevel += len;
		// With size 10, adding 4 and then 6 bytes returns 6 and then 0; a len larger than the room
		// left makes arraycopy throw before copying anything.
		return size - dataLevel;
	}

	public int getMissing()
	{
		return size - dataLevel;
	}

	// copies bytes to a given place in the packet
	public void addDataEx(byte[] buffer, int offset, int dataPos, int len)
	{
		System.arraycopy(buffer, offset, data, dataPos, len);
		// Takes the maximum, so writing 4 bytes at position 6 of a 10-byte packet makes getMissing
		// 0 even though bytes 0 to 5 are unwritten.
		dataLevel = Math.max(dataLevel, dataPos + len);
	}

	public ByteBuffer getDataBuffer()
	{
		// Shares the array; the buffer's limit is size, so bytes cut off by truncatePacket stay
		// hidden.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// Keeps the given array itself, so later changes to that array show in the packet.
		this.data = buffer;
		this.size = buffer.length;
		this.dataLevel = buffer.length;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// Reads through a duplicate, so the source buffer's position doesn't move.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void truncatePacket(int newSize)
	{
		// Only shrinks; the array keeps its length.
		if (newSize < size)
		{
			size = newSize;
			dataLevel = Math.min(dataLevel, newSize);
		}
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	// the FLV codec byte of an audio or video packet
	public int getFirstByte()
	{
		return size > 0 ? data[0] & 0xFF : 0;
	}

	// the AVC or AAC packet type
	public int getSecondByte()
	{
		return size > 1 ? data[1] & 0xFF : 0;
	}

	@Override
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		// Only the first size bytes are copied, into a new array of that length.
		System.arraycopy(data, 0, packet.data, 0, size);
		packet.dataLevel = dataLevel;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}
}
