/*
 * Keeps the ordered events of one live track for repeaters. addRepeaterItem numbers each event
 * consecutively under a lock it shares with its creator. A reader polls getRepeaterLastSeqence and
 * then getRepeaterItems with the last number it read, and trim drops whole fragments from the
 * front of the list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbered repeater events of one live track; a repeater reads those after the last number it has.
 */
public class SmoothStreamingRepeaterList
{
	/**
	 * The lock comes from the creator, so other code synchronizing on the same object is kept out
	 * while these methods run.
	 */
	private Object lock = null;
	private int type = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long lastSequence = -1;

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			// The first event gets sequence 0 because lastSequence starts at -1. Numbers rise by
			// one with each add, so the list stays in sequence order.
			lastSequence++;
			repeaterHolder.setSequence(lastSequence);
			items.add(repeaterHolder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			return lastSequence;
		}
	}

	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> result, long lastReadSequence)
	{
		synchronized(lock)
		{
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// Pass -1 to get every event. The matching items are appended to result without
				// clearing it, oldest first.
				if (item.getSequence() > lastReadSequence)
					result.add(item);
			}
		}
	}

	/**
	 * Drops the events of fragments that started more than targetDuration (ms) before lastStartTimecode,
	 * keeping at least minFragmentCount fragments.
	 */
	public void trim(int minFragmentCount, int targetDuration, long lastStartTimecode)
	{
		// Converts milliseconds to the 100-nanosecond ticks the start times use. For example, a
		// lastStartTimecode of 500,000,000 with a targetDuration of 20000 gives a cutoff of
		// 300,000,000.
		long trimBefore = lastStartTimecode - targetDuration * 10000L;
		synchronized(lock)
		{
			int fragmentCount = 0;
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (item.getRepeaterType() == 1)
					fragmentCount++;
			}

			boolean removedStart = false;
			// Removal goes on while more fragments remain than the minimum. After a fragment start
			// has been removed, removal also goes on until the next start, so none of that
			// fragment's remaining events are left at the head.
			while (!items.isEmpty() && (fragmentCount > minFragmentCount || (removedStart && items.get(0).getRepeaterType() != 1)))
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getRepeaterType() == 1)
				{
					// Trimming ends at the first fragment start that is not older than the cutoff,
					// even if more than minFragmentCount fragments remain.
					if (first.getStartTime() >= trimBefore)
						break;
					fragmentCount--;
					removedStart = true;
				}
				items.remove(0);
			}
		}
	}

	public int getType()
	{
		return type;
	}
}
