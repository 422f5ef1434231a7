/*
 * Adds a timecode90 field, set once in the constructor, to the block data and timecode that
 * SanJoseTSHolder takes. CupertinoRepeaterHolder.deserialize fills it with the timecode times 90.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;

/**
 * One block of TS packets on its way into a chunk: a SanJoseTSHolder that also keeps its 90 kHz timecode.
 */
public class CupertinoTSHolder extends SanJoseTSHolder
{
	private long timecode90 = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		super(type, codec, block, offset, len, timecode);
		this.timecode90 = timecode90;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
