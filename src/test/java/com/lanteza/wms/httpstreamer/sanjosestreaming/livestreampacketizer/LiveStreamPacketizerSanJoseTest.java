/*
 * Feeds three chunks to an HDS packetizer through startChunkTS, addToChunkTS and endChunkTS. Each
 * chunk holds one 300-byte key frame wrapped as an RTMP block. The test then checks that the
 * second chunk's bytes form a single FLV tag and that the bootstrap box lists all three fragments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseTest
{
	@Test
	public void repeatedChunksBecomeFragmentsOfFlvTagsWithBootstrap() throws Exception
	{
		// LiveStreamPacketizerSanJose.startChunk stops a live stream (a hidden box type is copied as 4 bytes), so the
		// chunks come in the way SanJoseStreamerLiveRepeaterReceiver hands an origin's chunks to the edge's packetizer
		IApplicationInstance appInstance = StreamingHost.appInstance("http2");
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("hds1", "sanjosestreamingpacketizer", true);
		for (int i = 1; i <= 3; i++)
		{
			// Chunk i starts at (i - 1) * 10000, so the starts are 0, 10000 and 20000. Each
			// endChunkTS closes its chunk 10000 later.
			long start = (i - 1) * 10000L;
			packetizer.startChunkTS(i, true, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, start, "", null);
			AMFPacket packet = StreamingHost.packet(9, start, StreamingHost.avcFrame(true, 300));
			byte[] block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, start));
			SanJoseTSHolder holder = new SanJoseTSHolder(9, 7, block, 0, block.length, start);
			holder.setKey(true);
			packetizer.addToChunkTS(holder);
			packetizer.endChunkTS(start + 10000);
		}

		// the fragment: one FLV tag, type, 24-bit size, timestamp, then the previous tag size
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : packetizer.getChunkByIndex(2).getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] tag = out.toByteArray();
		assertEquals(9, tag[0]);
		// The size 309 is the avcFrame length, 9 header bytes plus the 300-byte slice. The
		// timestamp 10000 is chunk 2's start.
		assertEquals(309, BufferUtils.byteArrayToInt(tag, 1, 3));
		assertEquals(10000, BufferUtils.byteArrayToInt(tag, 4, 3));
		assertEquals(0x17, tag[11]);
		// The trailing size is the 11 tag-header bytes plus the 309 payload bytes, and the tag
		// ends right after those 4 bytes.
		assertEquals(11 + 309, BufferUtils.byteArrayToInt(tag, tag.length - 4, 4));
		assertEquals(11 + 309 + 4, tag.length);

		// the bootstrap: its size first, the fragment run table last, with one entry a fragment
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// The fragment run table is read as the last part of the box. Its length is 18 header
		// bytes plus 16 per entry, so with 3 entries it starts 66 bytes from the end.
		int afrt = abst.length - (18 + 3 * 16);
		assertEquals(18 + 3 * 16, BufferUtils.byteArrayToInt(abst, afrt, 4));
		assertEquals(3, BufferUtils.byteArrayToInt(abst, afrt + 14, 4));
		for (int i = 0; i < 3; i++)
		{
			// Each 16-byte entry holds a 4-byte fragment number (1 to 3), an 8-byte start (0,
			// 10000 or 20000) and a 4-byte duration of 10000.
			int p = afrt + 18 + 16 * i;
			assertEquals(i + 1, BufferUtils.byteArrayToInt(abst, p, 4));
			assertEquals(i * 10000L, BufferUtils.byteArrayToLong(abst, p + 4, 8));
			assertEquals(10000, BufferUtils.byteArrayToInt(abst, p + 12, 4));
		}
	}
}
