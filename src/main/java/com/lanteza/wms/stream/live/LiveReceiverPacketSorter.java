/*
 * Packets are buffered with their arrival time in one list. Each getPackets call splits that list
 * into released and held entries, then replaces it with the held ones.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds incoming packets for a delay so that packets that arrive out of order leave in timecode
 * order: getPackets hands out, sorted by absolute timecode, those that arrived at least delay
 * milliseconds before now.
 */
public class LiveReceiverPacketSorter
{
	/**
	 * Pairs a packet with the time it was added; that time alone decides when the packet is
	 * released.
	 */
	static class SortEntry
	{
		AMFPacket packet;
		long arrivalTime;

		SortEntry(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.arrivalTime = arrivalTime;
		}
	}

	/**
	 * Compares only the absolute timecode, so packets of different kinds interleave purely by
	 * time.
	 */
	static final Comparator<AMFPacket> TIMECODE_ORDER = new Comparator<AMFPacket>()
	{
		public int compare(AMFPacket p1, AMFPacket p2)
		{
			return Long.compare(p1.getAbsTimecode(), p2.getAbsTimecode());
		}
	};

	List<SortEntry> entries = new ArrayList<SortEntry>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		entries.add(new SortEntry(packet, arrivalTime));
	}

	/**
	 * Audio, video and data all go into the one list, and the kind of packet plays no part in the
	 * ordering.
	 */
	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * Example: with now 1000 and delay 200, entries that arrived at 800 or earlier are released
	 * and later ones are kept. Sorting happens only within one call's batch, so a packet released
	 * by a later call comes out after this batch even if its timecode is lower. Equal timecodes
	 * keep arrival order, because Collections.sort is stable. When nothing is due, the result is
	 * an empty list.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int delay)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List<SortEntry> remaining = new ArrayList<SortEntry>();
		for(SortEntry entry : entries)
		{
			if (entry.arrivalTime <= now - delay)
				packets.add(entry.packet);
			else
				remaining.add(entry);
		}
		entries = remaining;
		Collections.sort(packets, TIMECODE_ORDER);
		return packets;
	}
}
