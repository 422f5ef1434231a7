/*
 * Builds the RTP fixtures that the depacketizer and packetizer tests share. playTrack wires a
 * session, a play RTPStream and one interleaved track to a packetizer, so the packetizer's output
 * can be read back from channel 0. publish registers a capture stream type before createStream, so
 * the publish stream's media stream is a CaptureStream. CaptureStream joins the chunks written for
 * one audio or video packet and records each whole packet with the timecode current when it
 * completes.
 */
package com.lanteza.wms.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Test support (not a test): RTP streams and tracks on an application instance of StreamingHost. */
public class RTPTestHost
{
	/**
	 * A track of a play RTPStream, interleaved on channel 0 without RTCP, with the packetizer made by its RTPPacketizerItem
	 * (as RTPStream.describe makes it); audio tracks are type 8, video 9, a stream's 0.
	 */
	public static RTPTrack playTrack(IApplicationInstance appInstance, String name, String trackId, int trackType, String packetizerClass)
	{
		RTPSession session = new RTPSession(name);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), name);
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack(trackId);
		rtpStream.addTrack(track);
		track.setTrackType(trackType);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCP(false);
		track.setRTPPacketizer(new RTPPacketizerItem(packetizerClass).getInstance(appInstance, session));
		return track;
	}

	/**
	 * A publish RTPStream made by RTPStream.createStream, timed by its RTP timestamps alone, whose media stream keeps
	 * the frames that the depacketizers write (the live ring stops at its licence check).
	 */
	public static RTPStream publish(IApplicationInstance appInstance, String name) throws Exception
	{
		StreamItem item = new StreamItem("capture");
		item.setBaseClass(CaptureStream.class.getName());
		// Registering the type on the vhost under its item name is what lets createStream, given
		// that name below, build a CaptureStream for the tests to cast and read.
		appInstance.getVHost().getStreamTypes().getStreamDefs().put(item.getName(), item);
		RTPSession session = new RTPSession(name);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), name);
		rtpStream.setSession(session);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName(name);
		rtpStream.setStreamType(item.getName());
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		// When createStream fails there is no media stream to capture into, so the fixture stops
		// at once and names the stream.
		if (!rtpStream.createStream(new RTPRequestStatus()))
			throw new IllegalStateException(name);
		// This is set after createStream, so the RTP-timestamp sync method is the one in force
		// when packets arrive.
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		return rtpStream;
	}

	public static class CaptureStream extends MediaStreamLive
	{
		public final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

		public void addAudioData(byte[] data, int offset, int len)
		{
			add(8, getAudioSize(), getAudioTC(), data, offset, len);
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			add(9, getVideoSize(), getVideoTC(), data, offset, len);
		}

		private void add(int type, int size, long timecode, byte[] data, int offset, int len)
		{
			// Bytes collect until they reach the size reported for the packet being written. For a
			// size of 5 written as 2 then 3 bytes, the first call returns and the second records
			// one 5-byte packet, then empties the buffer for the next packet.
			pending.write(data, offset, len);
			if (pending.size() < size)
				return;
			AMFPacket packet = new AMFPacket(type, 1, size);
			packet.setDataBuffer(pending.toByteArray());
			packet.setAbsTimecode(timecode);
			packets.add(packet);
			pending.reset();
		}
	}
}
