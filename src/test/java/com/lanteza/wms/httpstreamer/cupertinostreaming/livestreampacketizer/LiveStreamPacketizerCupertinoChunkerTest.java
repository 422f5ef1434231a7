/*
 * Fills one chunk from an AAC config packet and four 100-byte AAC frames with no video, and checks
 * the result is audio-only. The chunk opens with an ID3 tag carrying the first 90 kHz timestamp,
 * followed by the audio as ADTS frames.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoChunkerTest
{
	@Test
	public void audioOnlyChunkIsPackedAudioAfterTimestampTag() throws Exception
	{
		// as MediaReaderH264Cupertino fills a VOD chunk from the packets it read: AAC without video
		List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();
		// Holder times are 90 kHz: 90000 is 1 s, and each frame is 23 ms later, 23 * 90 = 2070
		// ticks.
		holders.add(new CupertinoPacketHolder(StreamingHost.packet(8, 1000, StreamingHost.aacConfig()), 90000));
		for (int i = 0; i < 4; i++)
			holders.add(new CupertinoPacketHolder(StreamingHost.packet(8, 1000 + 23 * i, StreamingHost.aacFrame(100)), 90000 + 23 * 90 * i));
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		new LiveStreamPacketizerCupertinoChunker().fillChunk(null, null, null, false, chunk, holders, -1, 10, null, null);
		assertEquals(LiveStreamPacketizerCupertinoChunker.STREAMMODE_AAC, chunk.getStreamMode());

		// ID3 tag: version 4, sync-safe size of what follows its header, PRIV frame with the 33-bit timestamp
		LiveStreamingCupertinoBlock tag = chunk.getBlockList().get(0);
		byte[] b = java.util.Arrays.copyOfRange(tag.getBuffer(), tag.getOffset(), tag.getOffset() + tag.getLen());
		assertEquals("ID3", new String(b, 0, 3, "ISO-8859-1"));
		assertEquals(4, b[3]);
		// ID3 sizes are sync-safe, 7 bits per byte with the top bit 0, so the four bytes shift by
		// 21, 14, 7 and 0.
		assertEquals(b.length - 10, (b[6] << 21) | (b[7] << 14) | (b[8] << 7) | b[9]);
		assertEquals("PRIV", new String(b, 10, 4, "ISO-8859-1"));
		// The PRIV frame's size counts what follows its own 10-byte header, after the tag's 10, so
		// b.length - 20.
		assertEquals(b.length - 20, (b[14] << 21) | (b[15] << 14) | (b[16] << 7) | b[17]);
		assertEquals(CupertinoTSPacketizer.ID3_TIMESTAMP_OWNER, new String(b, 20, CupertinoTSPacketizer.ID3_TIMESTAMP_OWNER.length(), "ISO-8859-1"));
		// The last 8 bytes hold the first holder's timestamp, 90000.
		assertEquals(90000, BufferUtils.byteArrayToLong(b, b.length - 8, 8));

		// then the audio in groups of three packets (the first with the config, which makes no frame): ADTS frames of 7 + 100 bytes
		assertEquals(3, chunk.getBlockCount());
		// Five packets in groups of three make two audio blocks of two frames each: config, f0,
		// f1, then f2, f3.
		assertEquals(2, chunk.getAudioCount());
		LiveStreamingCupertinoBlock audio = chunk.getBlockList().get(1);
		assertEquals(2 * 107, audio.getLen());
		for (int i = 0; i < 2; i++)
		{
			int p = audio.getOffset() + 107 * i;
			// Each frame starts with 0xFF 0xF1, and its 13-bit length, spread over bytes 3 to 5,
			// includes the 7-byte header.
			assertEquals(0xFF, audio.getBuffer()[p] & 0xFF);
			assertEquals(0xF1, audio.getBuffer()[p + 1] & 0xFF);
			assertEquals(107, ((audio.getBuffer()[p + 3] & 0x03) << 11) | ((audio.getBuffer()[p + 4] & 0xFF) << 3) | ((audio.getBuffer()[p + 5] & 0xE0) >> 5));
		}
	}
}
