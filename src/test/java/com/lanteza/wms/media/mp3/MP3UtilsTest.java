/*
 * Checks that MP3Utils.decodeFirstChunkMP3 finds the first frame only where headers follow each
 * other at the frame length, and answers -1 on zeros. It also checks that a header converts to a
 * WAVEFORMATEX with the format tag, channel count and sample rate, and that a layer maps to its
 * object type.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;

import org.junit.Test;

public class MP3UtilsTest
{
	@Test
	public void firstFrameIsFoundWhereFramesFollowEachOther()
	{
		// MPEG-1 layer III, 128 kbit/s, 44100 Hz, joint stereo: 417-byte frames
		byte[] data = new byte[7 + 3 * 417 + 10];
		for (int i = 0; i < 3; i++)
			System.arraycopy(new byte[] {(byte)0xff, (byte)0xfb, (byte)0x90, 0x40}, 0, data, 7 + i * 417, 4);
		// A sync word at offset 2 has no frame 417 bytes later, so the search passes over it and
		// answers 7.
		data[2] = (byte)0xff;
		data[3] = (byte)0xfb;
		assertEquals(7, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[64], 0, 64, 0));

		// The last byte 0xc0 sets channel mode 3 (mono), so the channel count at offset 2 is 1.
		byte[] wfx = MP3Utils.mp3FrameToWaveFormatEX(new byte[] {(byte)0xff, (byte)0xfb, (byte)0x90, (byte)0xc0});
		assertEquals(0x55, wfx[0]);
		assertEquals(1, BufferUtils.byteArrayToInt(wfx, 2, 2, true));
		assertEquals(44100, BufferUtils.byteArrayToInt(wfx, 4, 4, true));
		assertEquals(MP3Utils.OBJECTTYPE_MPEG1_LAYER2, MP3Utils.layerToObjectType(2));
	}
}
