/*
 * Logs each batch of RTCP source-description items at debug level, with the track id and a
 * timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long nowTC, Map<String, String> sdesData)
	{
		// With a provider set, its adjusted timecode is logged; without one, the nowTC passed in
		// is logged, which is -1 before time sync.
		long adjTimecode = timecodeProvider == null ? nowTC : timecodeProvider.getAdjTimecode(rtpTrack);
		WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).debug("RTCPEventHandlerGeneric.onSDES[" + rtpTrack.getTrackId() + "]: tc:" + adjTimecode + " " + sdesData);
	}
}
