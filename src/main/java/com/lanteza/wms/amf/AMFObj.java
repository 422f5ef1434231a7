/*
 * Header fields live in plain getter and setter pairs. Copies of chunk payloads pile up in a list,
 * while byteContainerLevel counts the bytes gathered; the message is complete once that count
 * reaches size, and clearByteContainer starts the next one. The absolute timecode grows past 24
 * bits by tracking wraps of the 24-bit values it is given.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

// the state of one RTMP chunk stream: the last header fields and the chunks of the message being read
public class AMFObj
{
	private int id = 0;
	private int objectEncoding = 0;
	private int type = 0;
	private int size = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * Bytes gathered for the current message, counted apart from the chunk list.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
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

	// a full 32-bit timecode (extended timestamp or a value already unwrapped)
	public void setAbsTimecodeLong(long timecode)
	{
		this.absTimecode = timecode;
	}

	// a 24-bit timecode: keeps the bits above 24, and steps them on when the 24-bit value wraps
	public void setAbsTimecodeShort(long timecode)
	{
		long primary = absTimecode & ~0xFFFFFFL;
		long secondary = absTimecode & 0xFFFFFFL;
		timecode &= 0xFFFFFFL;
		// A drop of more than 0x800000 counts as a wrap: from 0xFFFFF0, a new 0x000010 gives
		// 0x1000010. A smaller drop, such as 0x200 to 0x100, is taken as going back and gives
		// 0x100.
		if (secondary - timecode > 0x800000L)
			primary += 0x1000000L;
		this.absTimecode = primary + timecode;
	}

	public void incAbsTimecode(long delta)
	{
		// Adds the delta as is, with no 24-bit masking.
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// the bytes are copied: the read buffer is released once the call that read them is done
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// Does not move byteContainerLevel; only incByteContainerLevel does.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		// Returns the live list that addChunk fills.
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Uses >=, so a message of size 0 counts as full at once.
		return byteContainerLevel >= size;
	}

	// a new list: a finished message keeps the chunks that getChunks handed out
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		chunks = new ArrayList<AMFObjChunk>();
	}
}
