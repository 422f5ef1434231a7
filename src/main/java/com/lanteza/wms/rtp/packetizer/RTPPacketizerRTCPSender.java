/*
 * Sends RTCP sender reports at a limited rate, one instance at a time. A lastSendTime of -1 means
 * nothing has been sent yet, so the first call for an RTCP-enabled track sends at once. Each
 * report carries the track's NTP and RTP time for the packet's timecode, plus the packetizer's
 * packet and octet counts.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTCPUtils;

import java.io.OutputStream;

/*
 * Sends an RTCP sender report for the packetizer's track before its first packet and then every interval.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Minimum gap between reports, in milliseconds of wall-clock time.
	 */
	public static final long SENDINTERVAL = 5000;

	private long lastSendTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		lastSendTime = -1;
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
	{
		if (!rtpTrack.isRTCP())
			return 0;
		long now = System.currentTimeMillis();
		// Example: after a report at 10000 ms, a call at 14999 returns 0 and a call at 15000 sends
		// again.
		if (lastSendTime >= 0 && now - lastSendTime < SENDINTERVAL)
			return 0;
		lastSendTime = now;

		long ntpTime = rtpTrack.getRTPStream().getNormalizedNTPTimecode(timecode);
		// timecode is in milliseconds and is converted to track clock units. For example, 2000 ms
		// at a timescale of 90000 gives 180000.
		long rtpTime = Math.round(timecode * rtpTrack.getTimescale() / 1000.0);
		byte[] report = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
		// Returns the report length in bytes, which is the interface's bytes-written result.
		return report.length;
	}
}
