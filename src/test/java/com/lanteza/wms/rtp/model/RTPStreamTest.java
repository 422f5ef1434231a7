/*
 * Registers a source stream named cam whose play packets, codec config and codec id the test
 * supplies. An RTPStream then describes it through a session that maps codec 7 to the H.264
 * packetizer, and the test checks the 404 path for an unknown name. Finally it runs the play
 * stream's player once to show that it writes nothing.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DESCRIBE of a live stream and the outgoing play loop. The live source's packets come from a source stream that the test
 * fills: in the program they stop at the licence check in LiveReceiver.
 */
public class RTPStreamTest
{
	/**
	 * Defines the stream type rtp with MediaStreamLive as its base and MediaStreamRTPPlay as its
	 * play class; the factory call at the end builds the play stream from it.
	 */
	static final String STREAMS = "<Root><Stream><Name>rtp</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.rtp.MediaStreamRTPPlay</PlayClass></Stream></Root>";

	// DESCRIBE finds the live source by name and makes a video track with the H.264 packetizer that the session names
	// for codec 7; the SDP carries the packetizer's profile and the SPS/PPS in Base64. The play stream is made by the stream
	// type's factory here (RTPStream.createStream asks for a hidden play type), and its RTPPlayer, called as RTPStream.idle
	// calls it, sends nothing while the RTP stream is paused: only RTPStream.play, which needs the created stream, unpauses it
	@Test(timeout = 10000)
	public void describeLiveStreamAndWaitForPlay() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-play", "live", STREAMS, null);
		MediaStreamMap streams = appInstance.getStreams();
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		final AMFPacket config = StreamingHost.packet(9, 0, StreamingHost.avcConfig());
		IMediaStream source = new MediaStreamDisconnected()
		{
			public List<AMFPacket> getPlayPackets()
			{
				return packets;
			}

			public AMFPacket getVideoCodecConfigPacket(long timecode)
			{
				return config;
			}

			public int getPublishVideoCodecId()
			{
				// 7 is the codec id that putVideoPacketizerItem maps below, which ties DESCRIBE to
				// RTPPacketizerRFC3984H264.
				return 7;
			}
		};
		// The source gets an index in the instance's stream map and the name cam, which
		// setStreamName below matches.
		source.init(streams, streams.getNextStreamIndex(), new WMSProperties());
		source.setName("cam");
		// One key frame is queued as the live source's only packet.
		packets.add(StreamingHost.packet(9, 0, StreamingHost.avcFrame(true, 30)));

		RTPSession session = new RTPSession("rtp2-out");
		session.setAppInstance(appInstance);
		session.putVideoPacketizerItem(7, RTPPacketizerRFC3984H264.class.getName());
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-out");
		rtpStream.setSession(session);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setLive(true);
		rtpStream.setStreamName("cam");
		RTPRequestStatus status = new RTPRequestStatus();
		String sdp = rtpStream.describe(session, 0, status);
		assertEquals(200, status.getResponseCode());
		assertTrue(sdp, sdp.contains("42C01E") && sdp.contains("Z0LAHtoFB+Q=,aM4="));
		assertEquals(1, rtpStream.getTrackNames().size());
		RTPTrack track = rtpStream.getTrack(rtpStream.getTrackNames().get(0));
		assertTrue(track.isVideo());
		assertTrue(track.getRTPPacketizer() instanceof RTPPacketizerRFC3984H264);

		rtpStream.setStreamName("none");
		// The same RTPStream and status are reused: with no stream named none, describe returns
		// null and the status changes from 200 to 404.
		assertNull(rtpStream.describe(session, 0, status));
		assertEquals(404, status.getResponseCode());

		assertFalse(rtpStream.createStream(new RTPRequestStatus()));
		IMediaStream play = MediaStreamFactory.createStream("rtp", streams, streams.getNextStreamIndex());
		play.setRTPStream(rtpStream);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Called once with an empty buffer, the player writes nothing and returns 0.
		assertEquals(0, play.getPlayer().play(out, null, null, null, new long[8]));
		assertEquals(0, out.size());
	}
}
