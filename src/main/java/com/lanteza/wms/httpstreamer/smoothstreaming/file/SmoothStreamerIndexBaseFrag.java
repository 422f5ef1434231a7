/*
 * Pairs a fragment's start timecode with its end timecode; both come only from the constructor and
 * stay public and mutable.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * The start and end timecode of one fragment of a file's Smooth index.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
	}
}
