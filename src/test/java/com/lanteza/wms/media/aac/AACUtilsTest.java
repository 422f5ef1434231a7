/*
 * Round-trips profile 2, rate index 4 and two channels through the two-byte codec config and a
 * 7-byte ADTS header, and compares header parameters.
 */
package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * AudioSpecificConfig and ADTS headers. The sample-rate table AAC_SAMPLERATES is empty in the code as it stands, so
 * decodeFrame refuses every ADTS header and the rates read back are 0: ADTS parsing stops at AACUtils.decodeFrame.
 */
public class AACUtilsTest
{
	@Test
	public void configAndAdtsHeadersCarryProfileRateAndChannels()
	{
		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(2);
		frame.setRateIndex(4);
		frame.setChannelIndex(2);
		frame.setSize(371);
		frame.setRdb(0);
		byte[] config = new byte[2];
		AACUtils.encodeAACCodecConfig(frame, config, 0);
		// The bits are 5 of profile, 4 of rate index and 4 of channel index, then 3 zero bits.
		// 00010 0100 0010 000 gives 0x12 and 0x10.
		assertArrayEquals(new byte[] {0x12, 0x10}, config);
		AACFrame decoded = AACUtils.decodeAACCodecConfig(config, 0);
		assertEquals(2, decoded.getProfileObjectType());
		assertEquals(4, decoded.getRateIndex());
		assertEquals(2, decoded.getChannelIndex());
		assertEquals(2, decoded.getChannels());
		// Given a 3-byte buffer read from offset 1 with length 2, the call returns just those two
		// config bytes.
		assertArrayEquals(config, AACUtils.codecConfigToWaveFormatEX(new byte[] {9, 0x12, 0x10}, 1, 2));

		byte[] adts = new byte[9];
		AACUtils.frameToDTSBuffer(frame, adts, 2);
		assertEquals("fff05080" + "2e7ffc", com.lanteza.util.BufferUtils.encodeHexString(adts, 2, 7));
		// The header written at offset 2 matches rate index 4 and two channels. A different rate
		// fails, and so does offset 0, where no header starts.
		assertTrue(AACUtils.compareFrameParams(adts, 2, 4, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 2, 3, 2));
		assertFalse(AACUtils.compareFrameParams(adts, 0, 4, 2));
		assertNull(AACUtils.decodeFrame(adts, 0));
	}
}
