/*
 * Feeds a live H.264/AAC stream into the Cupertino packetizer of a test host and reads back the
 * transport stream chunks it cuts. The first test walks media_1.ts one 188-byte packet at a time
 * and checks sync bytes, PIDs, continuity counters, the PAT and PMT CRCs, and the headers of the
 * first video and audio PES. The helpers decode 33-bit PES timestamps, compute the section CRC and
 * hex-dump bytes, and waitChunk polls because chunks are not ready as soon as feeding returns. The
 * second test republishes the stream with lower timecodes and expects the data handler to see one
 * data packet from each run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Sends codec config for video and audio at 0, then one video and one audio frame every 100 ms
	 * up to millis inclusive, with a key frame every 2000 ms.
	 */
	static LiveStreamPacketizerCupertino feed(String streamName, int millis) throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("http2");
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer(streamName, "cupertinostreamingpacketizer", true);
		IMediaStream stream = StreamingHost.liveStream(appInstance, streamName);
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, StreamingHost.packet(9, 0, StreamingHost.avcConfig()));
		packetizer.handlePacket(stream, StreamingHost.packet(8, 0, StreamingHost.aacConfig()));
		for (int t = 0; t <= millis; t += 100)
		{
			packetizer.handlePacket(stream, StreamingHost.packet(9, t, StreamingHost.avcFrame(t % 2000 == 0, 300)));
			packetizer.handlePacket(stream, StreamingHost.packet(8, t, StreamingHost.aacFrame(200)));
		}
		return packetizer;
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, and returns null if the chunk never appears.
	 */
	static LiveStreamPacketizerCupertinoChunk waitChunk(LiveStreamPacketizerCupertino packetizer, String name) throws Exception
	{
		for (int i = 0; i < 100 && packetizer.getChunkByFilename(name) == null; i++)
			Thread.sleep(50);
		return packetizer.getChunkByFilename(name);
	}

	/**
	 * Joins the chunk's blocks, in list order, into one array.
	 */
	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/**
	 * Rebuilds a 33-bit PES timestamp from 5 bytes: 3 bits from byte 0 (bits 1 to 3), 15 from
	 * bytes 1 and 2, and 15 from bytes 3 and 4; the masks and shifts drop the marker bit after
	 * each group.
	 */
	static long timestamp(byte[] b, int p)
	{
		return ((long)(b[p] & 0x0E) << 29) | ((b[p + 1] & 0xFF) << 22) | ((b[p + 2] & 0xFE) << 14) | ((b[p + 3] & 0xFF) << 7) | ((b[p + 4] & 0xFF) >> 1);
	}

	/**
	 * MSB-first CRC-32 with polynomial 0x04C11DB7, a start value of all ones and no final
	 * inversion; crc < 0 tests the top bit before the shift.
	 */
	static int crc(byte[] b, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (b[i] & 0xFF) << 24;
			for (int k = 0; k < 8; k++)
				crc = (crc << 1) ^ (crc < 0 ? 0x04C11DB7 : 0);
		}
		return crc;
	}

	/**
	 * Lowercase two-digit hex for each byte, used for substring checks on elementary stream data.
	 */
	static String hex(byte[] b, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++)
			sb.append(String.format("%02x", b[i] & 0xFF));
		return sb.toString();
	}

	@Test
	public void liveStreamIsCutIntoTransportStreamChunks() throws Exception
	{
		// 25 s of media with a key frame every 2 s; media_1.ts should last from 10 s up to but not
		// including 12 s.
		LiveStreamPacketizerCupertino packetizer = feed("hls1", 25000);
		LiveStreamPacketizerCupertinoChunk chunk = waitChunk(packetizer, "media_1.ts");
		assertNotNull(chunk);
		byte[] ts = bytes(chunk);
		assertTrue(chunk.getDuration() >= 10000 && chunk.getDuration() < 12000);
		assertEquals(0, ts.length % 188);
		Map<Integer, Integer> cc = new HashMap<Integer, Integer>();
		for (int p = 0; p < ts.length; p += 188)
		{
			assertEquals(0x47, ts[p] & 0xFF);
			// The PID is the low 5 bits of byte 1 plus all of byte 2; only 0 (PAT), 0xFFF (PMT),
			// 0x100 (video) and 0x101 (audio) may appear.
			int pid = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
			assertTrue("pid " + pid, pid == 0 || pid == 0xFFF || pid == 0x100 || pid == 0x101);
			// Each PID's 4-bit continuity counter must rise by one per packet, wrapping from 15 to
			// 0.
			int c = ts[p + 3] & 0x0F;
			if (cc.containsKey(pid))
				assertEquals("cc of pid " + pid + " at " + p, (cc.get(pid) + 1) & 0x0F, c);
			cc.put(pid, c);
		}
		// PAT, then PMT, each section closing with its CRC (the CRC over the section and its CRC is 0)
		assertEquals(0, crc(ts, 5, 16));
		assertEquals(0xFFF, ((ts[189] & 0x1F) << 8) | (ts[190] & 0xFF));
		// The PMT's length is its 12-bit section_length, read from bytes 6 and 7 of the packet,
		// plus the 3 bytes up to and including that field.
		assertEquals(0, crc(ts, 188 + 5, 3 + (((ts[188 + 6] & 0x0F) << 8) | (ts[188 + 7] & 0xFF))));
		// the first video PES: PTS = DTS + composition offset, SPS and PPS before the key frame, in Annex B
		int p = 2 * 188;
		// Scans for the first packet on PID 0x100 that has payload_unit_start (0x40 in byte 1),
		// where a video PES begins.
		while (!((ts[p + 1] & 0x40) != 0 && (((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF)) == 0x100))
			p += 188;
		// The payload starts after the 4-byte header, or after 1 more byte plus the adaptation
		// length when bit 0x20 is set.
		int pes = p + 4 + ((ts[p + 3] & 0x20) != 0 ? 1 + (ts[p + 4] & 0xFF) : 0);
		// Stream id 0xE0 follows the 00 00 01 start code; flags byte 0xC0 means both PTS and DTS
		// follow.
		assertEquals(0xE0, ts[pes + 3] & 0xFF);
		assertEquals(0xC0, ts[pes + 7] & 0xFF);
		// PTS is at pes + 9 and DTS at pes + 14; a gap of 3600 ticks is 40 ms at 90 kHz.
		assertEquals(40 * 90, timestamp(ts, pes + 9) - timestamp(ts, pes + 14));
		// The elementary stream starts at pes + 19: the 9-byte PES header plus two 5-byte
		// timestamps.
		String es = hex(ts, pes + 19, 30);
		assertTrue(es, es.startsWith("0000000109f0") && es.contains("000000016742c01eda0507e4") && es.contains("0000000168ce0000000165"));
		// the key frame's first packet carries the PCR, equal to its DTS
		assertEquals(0x10, ts[p + 5] & 0x10);
		// The 33-bit PCR base is built from bytes p + 6 to p + 9 and the top bit of p + 10.
		assertEquals(timestamp(ts, pes + 14), ((ts[p + 6] & 0xFFL) << 25) | ((ts[p + 7] & 0xFF) << 17) | ((ts[p + 8] & 0xFF) << 9) | ((ts[p + 9] & 0xFF) << 1) | ((ts[p + 10] & 0x80) >> 7));
		// the first audio PES: its length, PTS only, then ADTS frames of AAC LC, 44.1 kHz, stereo, 7 + 200 bytes
		p = 2 * 188;
		while (!((ts[p + 1] & 0x40) != 0 && (((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF)) == 0x101))
			p += 188;
		pes = p + 4 + ((ts[p + 3] & 0x20) != 0 ? 1 + (ts[p + 4] & 0xFF) : 0);
		assertEquals(0xC0, ts[pes + 3] & 0xFF);
		// PES_packet_length counts the bytes after itself: 3 header bytes, 5 for the PTS and three
		// ADTS frames of 207 bytes, 629 in all.
		assertEquals(3 + 5 + 3 * 207, ((ts[pes + 4] & 0xFF) << 8) | (ts[pes + 5] & 0xFF));
		assertEquals(0x80, ts[pes + 7] & 0xFF);
		// With only a PTS, the ADTS data starts at pes + 14.
		assertEquals("fff15080", hex(ts, pes + 14, 4));
		// The 13-bit ADTS frame length spans header bytes 3 to 5 as 2 + 8 + 3 bits; here it is
		// 207.
		assertEquals(207, ((ts[pes + 17] & 0x03) << 11) | ((ts[pes + 18] & 0xFF) << 3) | ((ts[pes + 19] & 0xE0) >> 5));
	}

	@Test
	public void dataAfterARepublishIsChunkedWhenItsTimecodesStartLower() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("http2");
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("hlsdata", "cupertinostreamingpacketizer", true);
		IMediaStream stream = StreamingHost.liveStream(appInstance, "hlsdata");
		final List<Long> dataTimecodes = new ArrayList<Long>();
		packetizer.setDataHandler(new IHTTPStreamerCupertinoLivePacketizerDataHandler()
		{
			public void onFillChunkDataPacket(CupertinoPacketHolder packetHolder, AMFPacket dataPacket, ID3Frames id3Frames)
			{
				dataTimecodes.add(dataPacket.getAbsTimecode());
			}
		});
		// Two runs on one packetizer: first 20000 to 32000 ms, then, after startStream again, 0 to
		// 12000; each run sends one data packet at start + 9500.
		for (long start : new long[] {20000, 0})
		{
			packetizer.startStream(stream);
			packetizer.handlePacket(stream, StreamingHost.packet(9, start, StreamingHost.avcConfig()));
			packetizer.handlePacket(stream, StreamingHost.packet(8, start, StreamingHost.aacConfig()));
			for (long t = start; t <= start + 12000; t += 100)
			{
				packetizer.handlePacket(stream, StreamingHost.packet(9, t, StreamingHost.avcFrame((t - start) % 2000 == 0, 300)));
				packetizer.handlePacket(stream, StreamingHost.packet(8, t, StreamingHost.aacFrame(200)));
				if (t == start + 9500)
					packetizer.handlePacket(stream, StreamingHost.packet(18, t, new byte[] {5}));
			}
		}
		// Data reaches the handler only as chunks are filled, so this polls until both timecodes
		// arrive or about 5 s pass.
		for (int i = 0; i < 100 && dataTimecodes.size() < 2; i++)
			Thread.sleep(50);
		// The second run's data at 9500 is passed on even though it is below the first run's
		// 29500.
		assertEquals("[29500, 9500]", dataTimecodes.toString());
	}
}
