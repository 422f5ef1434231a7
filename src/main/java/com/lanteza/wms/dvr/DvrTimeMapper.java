/*
 * All access goes through this object's monitor. For example, after setMapping(5000, 200),
 * timecode 260 maps to 5060 and 150 maps to 4950.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the packet timecodes of a recorded stream onto the DVR timeline: a packet time is placed at the
 * DVR time of the last mapping plus its distance from that mapping's packet time.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping has been set yet.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Starts the DVR timeline again at nextDvrTime; packet times map there until the next mapping is set.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		// Before any mapping, or after a reset, every timecode maps to the same start time.
		if (packetTime < 0)
			return dvrTime;
		return dvrTime + (packetTimecode - packetTime);
	}
}
