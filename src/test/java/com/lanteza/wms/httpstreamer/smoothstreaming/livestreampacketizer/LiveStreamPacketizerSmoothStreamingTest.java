/*
 * Drives a Smooth Streaming packetizer with a live stream of AVC and AAC packets 100 ms apart,
 * with a key frame every 2000 ms. It then fetches the fragment that starts at 2000 ms, expressed
 * as 2000 times 10000, and walks its boxes. The checks cover the moof and mdat sizes, the traf and
 * trun inside moof, and every per-sample trun entry. A second part checks the moof-only info
 * request and how the start-time tolerance decides a match.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	@Test
	public void liveStreamIsCutIntoFragmentBoxes() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("http2");
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("iss1", "smoothstreamingpacketizer", true);
		IMediaStream stream = StreamingHost.liveStream(appInstance, "iss1");
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, StreamingHost.packet(9, 0, StreamingHost.avcConfig()));
		packetizer.handlePacket(stream, StreamingHost.packet(8, 0, StreamingHost.aacConfig()));
		// This sends 151 frames from 0 to 15000 ms, with key frames at 0, 2000, 4000 and so on.
		// The fragment at 2000 therefore holds the 20 frames from 2000 to 3900.
		for (int t = 0; t <= 15000; t += 100)
		{
			packetizer.handlePacket(stream, StreamingHost.packet(9, t, StreamingHost.avcFrame(t % 2000 == 0, 300)));
			packetizer.handlePacket(stream, StreamingHost.packet(8, t, StreamingHost.aacFrame(200)));
		}
		RTPPacketFragmentList fragments = null;
		// The fragment may not be ready when handlePacket returns, so getVideoPacket is polled
		// every 50 ms for up to 100 tries while it returns null.
		for (int i = 0; i < 100 && (fragments = packetizer.getVideoPacket(2000L * 10000, false)) == null; i++)
			Thread.sleep(50);
		byte[] b = bytes(fragments);

		// moof(mfhd, traf(tfhd, trun, sdtp, uuid tfxd, uuid tfrf)) then mdat; trun's sample sizes add up to mdat's payload
		int moof = BufferUtils.byteArrayToInt(b, 0, 4);
		assertEquals("moof", new String(b, 4, 4, "US-ASCII"));
		assertEquals("mdat", new String(b, moof + 4, 4, "US-ASCII"));
		assertEquals(b.length - moof, BufferUtils.byteArrayToInt(b, moof, 4));
		// A child box's offset is its parent's offset, plus 8 for the parent header, plus the
		// sizes of the siblings before it. traf follows mfhd, whose size is read at 8, and trun
		// follows tfhd inside traf.
		int traf = 8 + BufferUtils.byteArrayToInt(b, 8, 4);
		assertEquals("traf", new String(b, traf + 4, 4, "US-ASCII"));
		assertEquals(moof, traf + BufferUtils.byteArrayToInt(b, traf, 4));
		int trun = traf + 8 + BufferUtils.byteArrayToInt(b, traf + 8, 4);
		assertEquals("trun", new String(b, trun + 4, 4, "US-ASCII"));
		// In trun as read here, the sample count is at +12 and the data offset at +16. The 16-byte
		// entries that follow hold duration, size, flags and composition offset. A data offset of
		// moof + 8 points just past mdat's header.
		int count = BufferUtils.byteArrayToInt(b, trun + 12, 4);
		assertEquals(20, count);
		assertEquals(moof + 8, BufferUtils.byteArrayToInt(b, trun + 16, 4));
		int sum = 0;
		for (int i = 0; i < count; i++)
		{
			int entry = trun + 20 + 16 * i;
			// Each duration is the 100 ms frame spacing times 10000. The composition offset of
			// 400000 is avcFrame's 40 ms scaled the same way.
			assertEquals(100 * 10000, BufferUtils.byteArrayToInt(b, entry, 4));
			sum += BufferUtils.byteArrayToInt(b, entry + 4, 4);
			assertEquals(i == 0 ? SmoothStreamingFragmentWriter.SAMPLE_FLAGS_KEY : SmoothStreamingFragmentWriter.SAMPLE_FLAGS_NONKEY, BufferUtils.byteArrayToInt(b, entry + 8, 4));
			assertEquals(40 * 10000, BufferUtils.byteArrayToInt(b, entry + 12, 4));
		}
		// The mdat payload is mdat's size minus its 8-byte header, and all of it is accounted for
		// by the trun sizes.
		assertEquals(b.length - moof - 8, sum);

		// an info request gets the moof box alone
		assertEquals(moof, bytes(packetizer.getVideoPacket(2000L * 10000, true)).length);
		// a start time off by a little finds the fragment only within the tolerance the adapter passes
		assertNull(packetizer.getVideoPacket(2000L * 10000 + 50, false, 0));
		assertArrayEquals(b, bytes(packetizer.getVideoPacket(2000L * 10000 + 50, false, 100)));
	}

	static byte[] bytes(RTPPacketFragmentList fragments)
	{
		// The fragments are concatenated in list order, each from its own offset and length.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (RTPPacketFragment f : fragments.getFragments())
			out.write(f.getBuffer(), f.getOffset(), f.getLen());
		return out.toByteArray();
	}
}
