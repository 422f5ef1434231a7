/*
 * Contract for turning a stream's AMF packets into RTP for one track: it builds the track's
 * DESCRIBE information, writes packets to an OutputStream and flushes what it holds, and it keeps
 * the sequence number and the packet, byte and RTCP octet counters. resetSequence and
 * getNextSequence manage the sequence, while the RTP-wrapped flag and the SDP type id are state
 * set from outside. The meaning of the int results of handleAMFPacket and flushPackets is left to
 * each implementation.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket firstPacket, AMFPacket configPacket, int param1, int param2);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket firstPacket, AMFPacket configPacket);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	public void resetSequence();
	public int getNextSequence();
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
}
