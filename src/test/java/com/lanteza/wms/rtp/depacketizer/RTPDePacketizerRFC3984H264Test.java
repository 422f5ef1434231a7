package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

// RTP publish: an RTPStream in publish mode made on the vhost's RTPContext, its track's depacketizer made by RTPDePacketizerFactory
public class RTPDePacketizerRFC3984H264Test
{
	static byte[] rtp(int seq, long ts, boolean marker, byte... nal)
	{
		byte[] p = new byte[12 + nal.length];
		p[0] = (byte)0x80;
		p[1] = (byte)((marker ? 0x80 : 0) | 96);
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			p[4 + i] = (byte)(ts >> (24 - 8 * i));
		p[11] = 1;
		System.arraycopy(nal, 0, p, 12, nal.length);
		return p;
	}

	// RTCP sender report: NTP time 2208988800 + 1000 s, RTP timestamp 0
	static byte[] senderReport()
	{
		byte[] p = new byte[28];
		p[0] = (byte)0x80;
		p[1] = (byte)200;
		p[3] = 6;
		p[7] = 1;
		long ntp = 2208988800L + 1000;
		for (int i = 0; i < 4; i++)
			p[8 + i] = (byte)(ntp >> (24 - 8 * i));
		return p;
	}

	// a live stream that keeps the first byte of each video packet it is given
	public static class VideoHeaderStream extends MediaStreamLive
	{
		List<Byte> firstBytes = new ArrayList<Byte>();
		boolean packetStart = false;

		public void startVideoPacket()
		{
			packetStart = true;
			super.startVideoPacket();
		}

		public void addVideoData(byte[] data, int offset, int len)
		{
			if (packetStart)
				firstBytes.add(data[offset]);
			packetStart = false;
			super.addVideoData(data, offset, len);
		}
	}

	// SPS and PPS become the track's codec config; after an RTCP sender report the frames go to the live stream
	// (IMediaStream.setVideoTC/addVideoData) timed from the report, and before one they wait; a frame with an IDR slice goes
	// as a key frame (0x17), one without as an inter frame (0x27). The live stream's ring then stops at the licence check in
	// LiveReceiver.addVideoData.
	@Test
	public void publishH264IntoLiveStream() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-pub");
		StreamItem streamType = new StreamItem("rtp2-videoheader");
		streamType.setBaseClass(VideoHeaderStream.class.getName());
		streamType.setPlayClass(MediaStreamLivePlay.class.getName());
		appInstance.getVHost().getStreamTypes().getStreamDefs().put(streamType.getName(), streamType);
		appInstance.setStreamType(streamType.getName());
		RTPSession session = new RTPSession("rtp2-pub");
		session.setAppInstance(appInstance);
		rtpStream.setSession(session);
		rtpStream.setAppName(appInstance.getApplication().getName());
		rtpStream.setAppInstanceName(appInstance.getName());
		rtpStream.setStreamName("pub");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SENDERREPORT);
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));
		rtpStream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_SENDERREPORT);
		MediaStream stream = (MediaStream)rtpStream.getStream();
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(appInstance.getVHost().getRTPContext(), new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()), appInstance);
		dePacketizer.startup(track);
		rtpStream.record(new RTPRequestStatus());

		byte[] sps = {0x67, 0x42, 0x00, 0x1e, (byte)0x95, (byte)0xa8, 0x28};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		byte[] idr = {0x65, (byte)0x88, (byte)0x84, 0x00, 0x33};
		int seq = 1;
		for (long ts : new long[]{0, 9000})
		{
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, false, sps), 0, 19);
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, false, pps), 0, 16);
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, true, idr), 0, 17);
		}
		assertEquals(0, stream.getVideoTC());

		dePacketizer.handleRTCPPacket(null, track, senderReport(), 0, 28);
		for (long ts : new long[]{18000, 27000, 36000})
		{
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, false, sps), 0, 19);
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, false, pps), 0, 16);
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, true, idr), 0, 17);
		}
		assertNotNull(track.getCodecConfig());
		// as a video packet the codec config is an AVC sequence header (packet type 0)
		assertEquals(0, RTPUtils.formatH264CodecConfigPacket(sps, Collections.singletonList(pps), null)[1]);
		// frames go out one behind; each is timed in ms from the report: 90 kHz steps of 9000 are 100 ms
		assertTrue(stream.getVideoTC() > 0 && stream.getVideoTC() % 100 == 0);

		byte[] slice = {0x41, (byte)0x9a, 0x02, 0x11};
		for (long ts : new long[]{45000, 54000, 63000})
			dePacketizer.handleRTPPacket(null, track, rtp(seq++, ts, true, slice), 0, 16);
		List<Byte> firstBytes = ((VideoHeaderStream)stream).firstBytes;
		assertEquals(0x17, (int)firstBytes.get(firstBytes.size() - 2));
		assertEquals(0x27, (int)firstBytes.get(firstBytes.size() - 1));
		rtpStream.shutdown(new RTPRequestStatus());
	}

	// the RTP and RTCP rules the depacketizers rest on: 16-bit sequence numbers extend across rollover both ways, CSRCs and
	// header extensions are skipped, padding is cut, RTCP of another source is refused, and SDES items reach the listeners
	@Test
	public void rtpAndRTCPRules() throws Exception
	{
		RTPSequence sequence = new RTPSequence();
		for (int seq : new int[]{65534, 65535, 0, 1, 65535})
			sequence.handleRTPPacket(null, rtp(seq, 0, false), 0, 12);
		assertEquals(65535, sequence.longValue());
		sequence.handleRTPPacket(null, rtp(2, 0, false), 0, 12);
		assertEquals(65538, sequence.longValue());

		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		dePacketizer.init(null, null);
		// one CSRC, a header extension of one word, a NAL byte and 3 bytes of padding
		byte[] p = rtp(1, 0, false, new byte[]{0, 0, 0, 1, 0x10, 0, 0, 1, 9, 9, 9, 9, 0x65, 0, 0, 3});
		p[0] = (byte)0xb1;
		assertEquals(12 + 4 + 8, dePacketizer.skipRTPExtensions(p, 0, p.length, 12));
		assertEquals(p.length - 3, dePacketizer.removeRTPPadding(p, 0, p.length));

		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPSession session = new RTPSession("rtp2-sdes");
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-sdes");
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		final java.util.Map<String, String> got = new java.util.HashMap<String, String>();
		dePacketizer.rtcpHandler.addEventListener(new IRTCPEventNotify()
		{
			public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
			{
			}

			public void onSDES(RTPTrack rtpTrack, long nowTC, java.util.Map<String, String> sdesData)
			{
				got.putAll(sdesData);
			}
		});
		dePacketizer.handleRTPPacket(null, track, rtp(1, 0, false, (byte)0x41, (byte)1), 0, 14);
		byte[] sdes = {(byte)0x81, (byte)202, 0, 4, 0, 0, 0, 1, 1, 3, 'a', '@', 'b', 2, 1, 'x', 0, 0, 0, 0};
		byte[] other = sdes.clone();
		other[7] = 2;
		dePacketizer.handleRTCPPacket(null, track, other, 0, other.length);
		assertTrue(got.isEmpty());
		dePacketizer.handleRTCPPacket(null, track, sdes, 0, sdes.length);
		assertEquals("a@b", got.get("cname"));
		assertEquals("x", got.get("name"));
	}
}
