/*
 * H264ReadAheadRequest.addPacket creates these and sets isAfterTrigger. buffer and boffset stay
 * null and 0 until the request's run reads the batch. A data sample's buffer, offset and size may
 * then be replaced by its AMF form.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample read ahead of play: where its bytes sit in the request's buffer, its size and sample
 * description, and whether it lies past the point that triggers the next read.
 */
public class H264ReadAheadPacket
{
	int type = 0;
	long sample = 0;
	long fileLoc = 0;
	long size = 0;
	long sampleDesc = 0;
	byte[] buffer = null;
	public int boffset = 0;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(int type, long sample, long fileLoc, long size, long sampleDesc)
	{
		this.type = type;
		this.sample = sample;
		this.fileLoc = fileLoc;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
