/*
 * Holds channel(), which the other packetizer tests import, and two tests. Each test builds a
 * packetizer through an RTPSession's packetizer item, attaches an interleaved track of an
 * RTPStream, feeds one AMF packet and parses the written bytes. The H.264 test checks RTP header
 * fields and rebuilds the FU-A fragmented NAL; the MP3 test checks each fragment's offset.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// RTP play out: the packetizer that an RTSP session names for a codec (RTPSession.putVideoPacketizerItem, as RTPStream.describe
// asks for it) writes a track's packets interleaved ($, channel, length) with an RTCP sender report before the first
public class RTPPacketizerRFC3984H264Test
{
	// the $-framed messages of one channel
	static List<byte[]> channel(byte[] out, int channel)
	{
		List<byte[]> frames = new ArrayList<byte[]>();
		// Each message is '$', a channel byte, a 16-bit big-endian length and that many bytes.
		// Messages of other channels are stepped over without being kept, and fewer than 4
		// remaining bytes end the walk.
		for (int pos = 0; pos + 4 <= out.length; )
		{
			assertEquals(0x24, out[pos]);
			int len = ((out[pos + 2] & 0xff) << 8) | (out[pos + 3] & 0xff);
			byte[] frame = new byte[len];
			System.arraycopy(out, pos + 4, frame, 0, len);
			if (out[pos + 1] == channel)
				frames.add(frame);
			pos += 4 + len;
		}
		return frames;
	}

	// a key frame with a small NAL and one larger than a packet goes out as RTP (version 2, one sequence, 90 kHz time,
	// marker on the last), the large NAL in FU-A fragments that rebuild it; the RTCP channel carries a sender report first
	@Test
	public void h264FrameToInterleavedRTP() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPSession session = new RTPSession("rtp2-play");
		session.setAppInstance(appInstance);
		// Codec id 7 is registered for the H.264 packetizer, then looked up and instantiated for
		// this session.
		session.putVideoPacketizerItem(7, RTPPacketizerRFC3984H264.class.getName());
		IRTPPacketizer packetizer = session.getVideoPacketizerItem(appInstance.getVHost().getRTPContext(), appInstance, 7).getInstance(appInstance, session);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-play");
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack("trackID=2");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setInterleaved(true);
		// Interleaved channels: 2 for RTP and 3 for RTCP, the numbers channel() filters on below.
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);

		// 3000 bytes is larger than one packet, which forces FU-A; big[0] is the NAL header that
		// fragmentation splits.
		byte[] big = new byte[3000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte)i;
		big[0] = 0x65;
		// Layout: a 5-byte video tag header, a 4-byte length of 2 and the 2-byte NAL 06 05, then a
		// 4-byte length of 3000 and the large NAL.
		byte[] frame = new byte[5 + 4 + 2 + 4 + big.length];
		frame[0] = 0x17;
		frame[1] = 1;
		frame[8] = 2;
		frame[9] = 0x06;
		frame[10] = 0x05;
		frame[13] = (byte)(big.length >> 8);
		frame[14] = (byte)big.length;
		System.arraycopy(big, 0, frame, 15, big.length);
		AMFPacket packet = new AMFPacket(9, 1, frame.length);
		packet.setDataBuffer(frame);
		packet.setAbsTimecode(1000);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, packet, 1000);
		// Flushes so every packet is in out before parsing.
		packetizer.flushPackets(out, null, track);

		List<byte[]> rtcp = channel(out.toByteArray(), 3);
		assertEquals(1, rtcp.size());
		assertEquals(200, rtcp.get(0)[1] & 0xff);
		List<byte[]> rtp = channel(out.toByteArray(), 2);
		assertTrue(rtp.size() >= 3);
		// The packet count covers the RTP packets only, not the sender report.
		assertEquals(rtp.size(), packetizer.getPacketCount());
		ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
		for (int i = 0; i < rtp.size(); i++)
		{
			byte[] p = rtp.get(i);
			assertEquals(0x80, p[0] & 0xc0);
			assertEquals(i == rtp.size() - 1, (p[1] & 0x80) != 0);
			assertEquals(((rtp.get(0)[2] & 0xff) << 8 | (rtp.get(0)[3] & 0xff)) + i, (p[2] & 0xff) << 8 | (p[3] & 0xff));
			// Every packet of the frame shares the timestamp 1000 ms * 90 = 90000.
			assertEquals(90000L, ((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff));
			if ((p[12] & 0x1f) == 28)
			{
				// On the start fragment, the NAL header is rebuilt from the indicator's top three
				// bits and the fragment header's type bits; the payload follows 12 RTP bytes plus
				// 2 FU bytes.
				if ((p[13] & 0x80) != 0)
					rebuilt.write((p[12] & 0xe0) | (p[13] & 0x1f));
				rebuilt.write(p, 14, p.length - 14);
			}
		}
		assertArrayEquals(big, rebuilt.toByteArray());
	}

	// RFC 2250: an MP3 frame larger than a packet is split, and each packet's MPEG audio header carries the offset of its part
	@Test
	public void mp3FragmentOffsets() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPSession session = new RTPSession("rtp2-mp3");
		session.setAppInstance(appInstance);
		// Audio codec id 2 is registered for the RFC 2250 MP3 packetizer.
		session.putAudioPacketizerItem(2, RTPPacketizerRFC2250MP3.class.getName());
		IRTPPacketizer packetizer = session.getAudioPacketizerItem(appInstance.getVHost().getRTPContext(), appInstance, 2).getInstance(appInstance, session);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-mp3");
		rtpStream.setSession(session);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(8);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCP(false);
		byte[] frame = new byte[1 + 4000];
		frame[0] = 0x2f;
		for (int i = 1; i < frame.length; i++)
			frame[i] = (byte)i;
		AMFPacket packet = new AMFPacket(8, 1, frame.length);
		packet.setDataBuffer(frame);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packetizer.handleAMFPacket(out, null, track, packet, 1000);
		List<byte[]> rtp = channel(out.toByteArray(), 0);
		assertTrue(rtp.size() > 1);
		int offset = 0;
		for (byte[] p : rtp)
		{
			// Bytes 12 to 15 are the 4-byte MPEG audio header, whose last two bytes hold the
			// fragment offset, so the data starts at byte 16.
			assertEquals(offset, ((p[14] & 0xff) << 8) | (p[15] & 0xff));
			// frame[i] is (byte)i and the sent data starts at frame[1], so the first byte of a
			// fragment at offset k is k + 1.
			assertEquals((byte)(offset + 1), p[16]);
			offset += p.length - 16;
		}
		assertEquals(4000, offset);
	}
}
