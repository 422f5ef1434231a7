/*
 * Holds the start and stop timecodes and position index shared by index items, all zero by
 * default. The setters accept any values, so nothing keeps stop at or after start.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public abstract class HTTPStreamerSmoothStreamerIndexItemBase implements IHTTPStreamerSmoothStreamerIndexItem
{
	private long startTimecode = 0;
	private long stopTimecode  = 0;
	private int index = 0;

	public HTTPStreamerSmoothStreamerIndexItemBase()
	{

	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

}
