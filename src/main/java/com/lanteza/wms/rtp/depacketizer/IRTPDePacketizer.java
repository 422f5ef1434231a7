/*
 * Takes the RTP and RTCP packets of a track, each given as a buffer with an offset and a length.
 * The factory form with an application instance calls setProperties with the item's properties and
 * then init; the plain form calls only init.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem);
	public boolean canHandle(RTPTrack rtpTrack);
	public WMSProperties getProperties();
	public void setProperties(WMSProperties properties);
	public void startup(RTPTrack rtpTrack);
	public void shutdown(RTPTrack rtpTrack);
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int len);
}
