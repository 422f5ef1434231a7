/*
 * One immutable sample of a data track. The isCDATA flag decides how its text is written out.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One sample of a data track: its timecode and text, written as CDATA or plain.
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	/**
	 * True means the text is emitted inside a CDATA section, and false means it is written as
	 * plain text.
	 */
	private boolean isCDATA = false;

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean isCDATA)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.isCDATA = isCDATA;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return isCDATA;
	}
}
