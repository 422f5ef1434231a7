/*
 * Builds ID3v2 frames, writes them out and reads them back. The first test fills an ID3Frames map
 * with a raw-bytes frame and a recommended-buffer-size frame, checks the total size, and walks the
 * written bytes one frame at a time using the synchsafe size in each 10-byte header. The second
 * test round-trips comment and private frame bodies. The third checks that the last entry of a
 * synchronized-text body is kept.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * ID3v2 frames as the HLS chunker (LiveStreamPacketizerCupertinoChunker) serializes them. The tag's "ID3"/"3DI" marks, the
 * frame IDs that deserializeFrame dispatches on and the text charsets are hidden strings: the header and footer stop at
 * ID3Frames.serializeHeader/serializeFooter, and every frame reads back through ID3V2FrameBase.deserializeFrame's
 * catch-all text branch, so only frame IDs, sizes and flags are checked there.
 */
public class ID3FramesTest
{
	@Test
	public void framesSerializeWithSynchsafeSizesAndReadBack()
	{
		ID3Frames frames = new ID3Frames();
		assertTrue(frames.isEmpty());
		// The 0x40 flags come back from getFlags as 64 after the read-back at the end of this
		// test.
		ID3V2FrameRawBytes raw = new ID3V2FrameRawBytes("XYZW", 0x40);
		raw.deserializeBody(new byte[200], 0, 200);
		frames.putFrame(raw);
		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		rbuf.setBufferSize(5000);
		rbuf.setOffsetToNextTag(300);
		frames.putFrame(rbuf);
		// The map holds one frame per ID, so this empty XYZW frame is replaced when raw is put
		// again on the next line; only one XYZW frame counts toward the size.
		frames.putFrame(new ID3V2FrameRawBytes("XYZW"));
		frames.putFrame(raw);
		// Each frame is a 10-byte header plus its body: raw has 200 body bytes and RBUF has 8, so
		// 228 in all.
		assertEquals(10 + 200 + 10 + 8, frames.getSize());

		byte[] b = frames.serialize();
		assertEquals(frames.getSize(), b.length);
		Map<String, Integer> read = new HashMap<String, Integer>();
		int pos = 0;
		while (pos < b.length)
		{
			ID3V2FrameBase frame = ID3V2FrameBase.deserializeFrame(b, pos, b.length);
			read.put(frame.getIdStr(), frame.getFlags());
			// Skips the 10-byte header plus the synchsafe body size held in header bytes 4 to 7.
			pos += 10 + ID3V2Utils.byteArrayToIntSafeSync(b, pos + 4, 4);
		}
		assertEquals(b.length, pos);
		// The TreeMap sorts the IDs, so the check does not depend on the order in which frames
		// were written.
		assertEquals("{RBUF=0, XYZW=64}", new java.util.TreeMap<String, Integer>(read).toString());
		// Frame order in the output is not fixed: raw is either first or follows the 18-byte RBUF
		// frame.
		int rawAt = b[0] == 'X' ? 0 : 18;
		// Synchsafe sizes carry seven bits per byte: 200 = 1*128 + 72, giving bytes 0, 0, 1, 0x48.
		assertArrayEquals(new byte[] {0, 0, 1, 0x48}, java.util.Arrays.copyOfRange(b, rawAt + 4, rawAt + 8));
		// Nine bytes cannot hold a 10-byte header, so no frame is returned.
		assertNull(ID3V2FrameBase.deserializeFrame(b, 0, 9));
		// An end 50 bytes in falls short of raw's 210-byte frame, so no frame is returned.
		assertNull(ID3V2FrameBase.deserializeFrame(b, rawAt, rawAt + 50));

		ID3V2FrameRecommendedBufferSize back = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		// When raw comes first, RBUF starts after raw's 10 + 200 bytes.
		int rbufAt = rawAt == 0 ? 210 : 0;
		back.deserializeBody(b, rbufAt + 10, rbufAt + 10 + 8);
		assertEquals(5000, back.getBufferSize());
		assertEquals(300, back.getOffsetToNextTag());

		// The two flags add 20 bytes, a 10-byte block before the frames and a 10-byte block after
		// them.
		assertEquals(b.length + 20, frames.serialize(true, true, 0).length);
		assertSame(rbuf, frames.removeFrame(rbuf));
		assertEquals("[XYZW]", frames.getFrameMapIds().toString());
	}

	@Test
	public void commentAndPrivateFramesKeepTheirLayout()
	{
		ID3V2FrameComment comment = new ID3V2FrameComment("COMM");
		// The body is an encoding byte, the language "eng", the description "d" ended by a zero,
		// then the value "hi".
		comment.deserializeBody(new byte[] {3, 'e', 'n', 'g', 'd', 0, 'h', 'i'}, 0, 8);
		assertEquals("d", comment.getDescription());
		assertEquals("hi", comment.getValue());
		byte[] body = {3, 'e', 'n', 'g', 0};
		ID3V2FrameComment bare = new ID3V2FrameComment("COMM");
		bare.deserializeBody(body, 0, body.length);
		// With an empty description and value, the written frame repeats the five body bytes after
		// its 10-byte header.
		byte[] b = new byte[bare.getSize()];
		assertEquals(b.length, bare.serialize(b, 0));
		assertArrayEquals(body, java.util.Arrays.copyOfRange(b, 10, b.length));

		ID3V2FramePrivate priv = new ID3V2FramePrivate("PRIV", 0);
		priv.deserializeBody(new byte[] {0, 1, 2, 3}, 0, 4);
		b = new byte[priv.getSize()];
		assertEquals(b.length, priv.serialize(b, 0));
		// The header's size field counts only the 4 body bytes.
		assertEquals(4, ID3V2Utils.byteArrayToIntSafeSync(b, 4, 4));
	}

	@Test
	public void synchronizedTextKeepsTheDescriptorThatEndsTheFrame()
	{
		// After the encoding byte, the language and two single-byte fields, each entry is a
		// zero-ended text and a four-byte big-endian timecode. The "lb" entry with timecode 20
		// ends exactly at the end of the body.
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0, 10, 'l', 'b', 0, 0, 0, 0, 20};
		ID3V2FrameSynchronizedText text = new ID3V2FrameSynchronizedText("SYLT", 0);
		text.deserializeBody(body, 0, body.length);
		assertEquals(2, text.getContentDescriptors().size());
		assertEquals("lb", text.getContentDescriptors().get(1).getValue());
		assertEquals(20, text.getContentDescriptors().get(1).getTimecode());
	}
}
