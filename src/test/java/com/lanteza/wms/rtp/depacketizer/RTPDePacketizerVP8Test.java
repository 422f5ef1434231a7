package com.lanteza.wms.rtp.depacketizer;

import static com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test.rtp;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.RTPTestHost;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerVP8Test
{
	static byte[] bytes(String text) throws Exception
	{
		return text.getBytes("ISO-8859-1");
	}

	// a video track at 90 kHz of a publish stream that keeps its frames
	static RTPTrack track(String name) throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp3-rtp");
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(RTPTestHost.publish(appInstance, name));
		track.setTrackType(9);
		track.setTimescale(90000);
		return track;
	}

	// VP8 publish: the marker ends a frame, bit 0 of the one-byte payload descriptor marks a key frame; the stream waits
	// for a first frame end, and a lost packet drops its frame up to the next end. Frames go out as video, timed in ms.
	@Test
	public void vp8FramesToVideo() throws Exception
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem("vp8", RTPDePacketizerVP8.class.getName());
		RTPTrack track = track("rtp3-vp8");
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(track.getRTPContext(), item, track.getRTPStream().getAppInstance());
		dePacketizer.startup(track);
		RTPStream rtpStream = track.getRTPStream();

		byte[][] packets = {
			rtp(1, 0, true, bytes("\1z")),
			rtp(2, 3000, false, bytes("\1ab")), rtp(3, 3000, true, bytes("\1cd")),
			rtp(4, 6000, true, bytes("\0ef")),
			rtp(6, 9000, false, bytes("\0gh")), rtp(7, 9000, true, bytes("\0ij")),
			rtp(8, 12000, true, bytes("\0kl"))};
		for (byte[] p : packets)
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);

		List<AMFPacket> out = ((RTPTestHost.CaptureStream)rtpStream.getStream()).packets;
		assertEquals(3, out.size());
		String[] frames = {"\u0018abcd", "\u0028ef", "\u0028kl"};
		long[] times = {0, 33, 100};
		for (int i = 0; i < 3; i++)
		{
			assertEquals(9, out.get(i).getType());
			assertEquals(frames[i], new String(out.get(i).getData(), "ISO-8859-1"));
			assertEquals(times[i], out.get(i).getAbsTimecode());
		}
	}

	// the packet sorter that the item's properties name wraps the depacketizer (RTPDePacketizerFactory, as RTPTrack.setup
	// makes it) and hands packets on in sequence order after its sort delay, so a frame whose packets came swapped is whole;
	// a duplicate is dropped, so packets after it still wait the delay
	@Test(timeout = 10000)
	public void packetSorterWrapsAndRestoresOrder() throws Exception
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem("vp8", RTPDePacketizerVP8.class.getName());
		item.getProperties().setProperty(RTPDePacketizerFactory.WRAPPERS, RTPDePacketizerWrapperPacketSorter.class.getName());
		RTPTrack track = track("rtp3-sort");
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(track.getRTPContext(), item, track.getRTPStream().getAppInstance());
		assertTrue(dePacketizer instanceof RTPDePacketizerWrapperPacketSorter);
		dePacketizer.startup(track);
		RTPStream rtpStream = track.getRTPStream();

		byte[][] packets = {rtp(1, 0, true, bytes("\1z")), rtp(1, 0, true, bytes("\1z")), rtp(3, 3000, true, bytes("\1cd")), rtp(2, 3000, false, bytes("\1ab"))};
		for (byte[] p : packets)
		{
			dePacketizer.handleRTPPacket(null, track, p, 0, p.length);
			Thread.sleep(p[3] == 1 ? 400 : 100);
		}

		List<AMFPacket> out = ((RTPTestHost.CaptureStream)rtpStream.getStream()).packets;
		for (int i = 0; i < 50 && out.isEmpty(); i++)
			Thread.sleep(100);
		dePacketizer.shutdown(track);
		assertEquals(1, out.size());
		assertEquals("\u0018abcd", new String(out.get(0).getData(), "ISO-8859-1"));
	}

	// the MPEG-TS re-chunker hands on whole 188-byte packets from their sync byte; bytes in which no sync is found are
	// dropped, so a whole packet after them goes on at once
	@Test
	public void reChunkDropsBytesWithoutSync()
	{
		List<Integer> lengths = new ArrayList<Integer>();
		RTPDePacketizerWrapperReChunkMPEGTS reChunk = new RTPDePacketizerWrapperReChunkMPEGTS();
		reChunk.setDePacketizer(new RTPDePacketizerVP8()
		{
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
			{
				lengths.add(len);
			}
		});
		byte[] ts = new byte[188];
		ts[0] = 0x47;
		reChunk.handleRTPPacket(null, null, new byte[100], 0, 100);
		reChunk.handleRTPPacket(null, null, ts, 0, ts.length);
		assertEquals(Arrays.asList(188), lengths);
	}
}
