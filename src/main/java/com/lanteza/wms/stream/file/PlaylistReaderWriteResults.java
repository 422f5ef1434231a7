/*
 * Packet counts go up by one per call, the total size is replaced rather than added to, and
 * timecodes go through setLastTC. reset returns every field to its starting value.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write of a reader did: packets per type, bytes, first and last timecode, and whether
 * it reached the end of the media.
 */
public class PlaylistReaderWriteResults
{
	int audioPackets = 0;
	int videoPackets = 0;
	int dataPackets = 0;
	int totalSize = 0;
	/**
	 * -1 means no timecode has been recorded yet.
	 */
	long firstTC = -1;
	long lastTC = -1;
	boolean hitEnd = false;

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		totalSize = 0;
		firstTC = -1;
		lastTC = -1;
		hitEnd = false;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call fixes firstTC: timecodes 1000, 1040 and 1080 give first 1000 and last
		// 1080. A negative timecode leaves firstTC negative, so the next call replaces it.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
