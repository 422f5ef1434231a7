/*
 * Writes an RTP packet out with its timecode moved onto the stream's time base, once the RTCP
 * handler is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isVideo)
	{
		try
		{
			// Packets that arrive before time sync is ready are dropped, and the first drop logs
			// the missing-RTCP warning, once.
			if (!rtcpHandler.isTimeSyncReady(track, packet.getTimecode()))
			{
				checkRTCPMissingWarning();
				return;
			}

			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), track.getTimescale());
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(track, adjTimecode, isVideo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerAudioBase.class).error("RTPDePacketizerAudioBase.sendPacket: " + e.toString());
		}
	}
}
