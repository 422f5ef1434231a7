/*
 * Turns each packet's 16-bit sequence number into a long by choosing the 65536-wide block nearest
 * the last value.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/*
 * The 16-bit RTP sequence number of a track, extended across rollovers.
 */
public class RTPSequence
{
	/**
	 * -1 until the first packet arrives, which longValue returns as is.
	 */
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		// Needs bytes 2 and 3 of the RTP header; a shorter buffer leaves the value unchanged.
		if (len < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (value < 0)
		{
			value = seq;
			return;
		}
		// E.g. last value 65535 and seq 2: candidate 2 lies 65533 below, so 65536 is added, giving
		// 65538.
		long base = value & ~0xffffL;
		long candidate = base | seq;
		// choose the extension closest to the last value
		if (candidate - value > 0x8000)
			candidate -= 0x10000;
		else if (value - candidate > 0x8000)
			candidate += 0x10000;
		value = candidate;
	}

	public long longValue()
	{
		return value;
	}
}
