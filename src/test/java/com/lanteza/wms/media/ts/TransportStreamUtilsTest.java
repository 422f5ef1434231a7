/*
 * Writes a PMT packet with TransportStreamUtils.fillPMT and checks its header bytes, stream
 * entries and PCR PID. mpegCRC confirms the section's CRC over the whole section.
 */
package com.lanteza.wms.media.ts;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The PMT that the MPEG-TS packetizers write. The PAT and the PCR packet are hidden bytes (a hidden hex string in fillPAT,
 * an emptied adaptation field in fillPCR), so those stop at TransportStreamUtils.fillPAT and fillPCR.
 */
public class TransportStreamUtilsTest
{
	/**
	 * MSB-first CRC-32 with polynomial 0x04C11DB7, starting from all ones and with no final XOR.
	 * Run over a section together with its stored CRC, it gives 0 exactly when that CRC matches.
	 */
	private static int mpegCRC(byte[] b, int offset, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (b[i] & 0xff) << 24;
			for (int k = 0; k < 8; k++)
				crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	@Test
	public void pmtListsTheStreamsWithAValidCRC()
	{
		byte[] out = new byte[200];
		int video = TransportStreamUtils.videoCodecToStreamType(7);
		int audio = TransportStreamUtils.audioCodecToStreamType(10);
		TransportStreamUtils.fillPMT(out, 6, 3, 0x100, 0x101, video, audio);
		assertEquals(0x47, out[6]);
		// The fourth packet byte: the payload flag 0x10 with a low nibble of 3.
		assertEquals(0x13, out[9]);
		assertEquals(2, out[11]);
		int sectionLength = out[13] & 0xff;
		// The 9 bytes from program_number to program_info_length, plus the 4-byte CRC, plus 5
		// bytes for each stream entry.
		assertEquals(13 + 2 * 5, sectionLength);
		// The section starts at table_id, 3 bytes before the end of section_length.
		assertEquals(0, mpegCRC(out, 11, 3 + sectionLength));
		assertEquals(0x1B, out[23]);
		assertEquals(0x100, ((out[24] & 0x1f) << 8) | (out[25] & 0xff));
		assertEquals(0x0F, out[28]);
		assertEquals(0x101, ((out[29] & 0x1f) << 8) | (out[30] & 0xff));
		// The PCR PID is the video PID while there is a video stream.
		assertEquals(0x100, ((out[19] & 0x1f) << 8) | (out[20] & 0xff));

		// With video type 0, only the audio entry is written and the PCR PID becomes the audio
		// PID; at offset 0 the table starts at byte 5, after the 4-byte header and the pointer
		// field.
		TransportStreamUtils.fillPMT(out, 0, 0, 0x100, 0x101, 0, TransportStreamUtils.audioCodecToStreamType(2));
		assertEquals(0x101, ((out[13] & 0x1f) << 8) | (out[14] & 0xff));
		assertEquals(TransportStreamUtils.STREAM_TYPE_AUDIO_MPEG2, out[17]);
		assertEquals(0, mpegCRC(out, 5, 3 + (out[7] & 0xff)));
	}
}
