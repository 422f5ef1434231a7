/*
 * Builds a fixed 28-byte RTCP sender report from a track's SSRC and the caller's clock and
 * counters.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/*
	 * An RTCP sender report (RFC 3550, 6.4.1) without report blocks.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTime, long packetCount, long octetCount)
	{
		byte[] report = new byte[28];
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// The length counts 32-bit words minus one: 28 bytes are 7 words, hence 6.
		BufferUtils.longToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), report, 4, 4);
		// The 64-bit NTP time splits into its upper and lower 32 bits, and the fields below keep
		// only their low 32 bits.
		BufferUtils.longToByteArray(ntpTime >>> 32, report, 8, 4);
		BufferUtils.longToByteArray(ntpTime & 0xffffffffL, report, 12, 4);
		BufferUtils.longToByteArray(rtpTime & 0xffffffffL, report, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, report, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, report, 24, 4);
		return report;
	}
}
