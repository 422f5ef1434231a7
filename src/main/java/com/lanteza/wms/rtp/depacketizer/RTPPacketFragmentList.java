/*
 * Gathers fragments together with a start time and a duration; size and toByteArray recompute
 * their results over the current list on each call.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		// Adds the other list's fragment objects, not copies, so both lists share them.
		fragments.addAll(fragmentList.getFragments());
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * Walks the whole list on every call and counts bytes, not fragments.
	 */
	public int size()
	{
		int size = 0;
		for (RTPPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		// Joins the fragments in list order into one new array of exactly size() bytes.
		byte[] data = new byte[size()];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
