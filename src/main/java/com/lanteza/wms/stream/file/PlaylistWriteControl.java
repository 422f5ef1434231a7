/*
 * Mutable settings that the writing code reads and changes through plain accessors. One instance
 * can be reused across writes, with reset putting the defaults back between them.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

/**
 * What one write of a reader may send: the timecode to stop at, the chunk size, whether audio is
 * skipped or filtered, and which video frame types pass (bit 0 key, bit 1 inter, bit 2
 * disposable frames; 7 lets all pass).
 */
public class PlaylistWriteControl
{
	long maxTC = 0;
	int chunkSize = 128;
	boolean skipAudio = false;
	boolean audioFilter = false;
	int videoFilter = 7;

	/**
	 * Leaves chunkSize at whatever it was last set to, so a chunk size set once carries over every
	 * reset.
	 */
	public void reset()
	{
		maxTC = 0;
		skipAudio = false;
		audioFilter = false;
		videoFilter = 7;
	}

	/**
	 * Frame types 1 to 3 map onto bits 0 to 2. For example, type 2 tests bit 1 (mask 2), so a
	 * filter of 5 rejects it while 7 passes it. Any other frame type, including 0, passes whatever
	 * the filter holds.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = FLVUtils.getFrameType(firstByte);
		if (frameType < 1 || frameType > 3)
			return true;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}
}
