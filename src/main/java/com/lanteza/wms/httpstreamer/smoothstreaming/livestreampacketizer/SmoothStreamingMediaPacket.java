/*
 * Describes one media sample of a fragment. It carries a track type, timecode, composition offset
 * and FLV frame type, and holds its payload as a fragment list rather than one byte array.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One media sample of a fragment: its type (8 audio, 9 video, 18 data), timecode, composition offset,
 * FLV frame type (1 = key frame) and its bytes.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list, so getSize works before anything is added. setFragmentList can
	 * replace it with another list.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public boolean isKeyFrame()
	{
		// Only frame type 1 counts as a key frame. Inter frames (2) and disposable frames (3) do
		// not.
		return frameType == 1;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// The result is whatever the current fragment list reports, so it changes as fragments are
		// added or the list is replaced.
		return fragmentList.size();
	}
}
