/*
 * Carries one playlist item's request values, which only the full constructor sets, and timecodes
 * filled in later. Each setStartTC or setStopTC also marks that timecode valid.
 */
package com.lanteza.wms.stream.file;

/**
 * One playlist item: the stream name and extension, its query string, where to start and how long
 * to play (milliseconds; a negative length plays to the end, 0 only the first frame), the play
 * reset flag it came with, and the start and stop timecodes once they are known.
 */
public class PlaylistNode
{
	String name = null;
	String streamExt = null;
	String queryStr = null;
	double playStart = 0;
	/**
	 * With playReset below, these are the values a node from the no-argument constructor keeps:
	 * length -1 and reset 1.
	 */
	double playLen = -1;
	int playReset = 1;
	long startTC = 0;
	long stopTC = 0;
	/**
	 * The valid flags tell a real timecode of 0 apart from one not yet set, since both fields
	 * start at 0. Nothing in this class sets them back to false.
	 */
	boolean startTCValid = false;
	boolean stopTCValid = false;
	boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Only the name and the extension can change after construction; the query, start, length and
	 * reset cannot.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	/**
	 * The requested play duration, which is the play length.
	 */
	public double getDuration()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
