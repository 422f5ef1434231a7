/*
 * Builds length-prefixed H.264 frames from a fixed SPS, PPS and slices, and checks each
 * conversion. These are pulling the SPS and PPS out of a frame, packing them as avcC, splitting
 * that back into SDP strings, reading frame types, rewriting into start-code form, and turning
 * start codes into lengths.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * NAL unit framing for the RTP and MPEG-TS packetizers, and the SDP forms of an avcC.
 */
public class H264UtilsTest
{
	private static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01};
	private static final byte[] PPS = {0x68, (byte)0xcb, (byte)0x83};

	private static byte[] lengthPrefixed(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] nal : nals)
		{
			// Each NAL gets a 4-byte length from BufferUtils.intToByteArray, written just before
			// it.
			out.write(BufferUtils.intToByteArray(nal.length), 0, 4);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	@Test
	public void configAndFramesMoveBetweenLengthPrefixedAndStartCodes()
	{
		byte[] idr = {0x65, (byte)0x88, 0x11};
		byte[] frame = lengthPrefixed(new byte[] {0x09, 0x10}, SPS, PPS, idr);
		RTPPacketCodecConfigInfo config = H264Utils.extractCodecConfigFromFrame(frame, 0, frame.length);
		assertArrayEquals(SPS, config.sps);
		assertArrayEquals(PPS, config.ppss.get(0));
		// Cut just after the SPS, the frame has no PPS, and extraction returns null.
		assertNull(H264Utils.extractCodecConfigFromFrame(frame, 0, 4 + 2 + 4 + SPS.length));

		byte[] avcc = H264Utils.codecConfigInfoToAVCC(config);
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(SPS, parts.sps);
		assertArrayEquals(PPS, parts.ppss.get(0));
		// The profile-level-id is the three SPS bytes after its header byte. The sprop string is
		// each parameter set in Base64, joined by a comma.
		assertEquals("42c01e", parts.getProfileLevelIdStr());
		assertEquals("Z0LAHtkB,aMuD", parts.getSpropParameterSetsStr());
		// One byte short, the avcC cannot be split, and the result is null.
		assertNull(H264Utils.breakApartAVCC(avcc, 0, avcc.length - 1));

		// The frame type comes from the slice: the IDR frame gives 1, a 0x41 slice 2 and a 0x01
		// slice 3. A zero length gives -1.
		assertEquals(1, H264Utils.extractFrameType(frame, 0, frame.length));
		byte[] inter = lengthPrefixed(new byte[] {0x41, 0x11});
		assertEquals(2, H264Utils.extractFrameType(inter, 0, inter.length));
		byte[] disposable = lengthPrefixed(new byte[] {0x01, 0x11});
		assertEquals(3, H264Utils.extractFrameType(disposable, 0, disposable.length));
		assertEquals(-1, H264Utils.extractFrameType(avcc, 0, 0));

		// With 1 as the fourth argument, the SPS and PPS from parts are written before the slice,
		// each after a 00000001 start code. With 2, only the slice is written.
		byte[] annexB = H264Utils.breakH264PacketIntoDelimitedNALUnits(lengthPrefixed(idr), 0, 7, 1, parts).toByteArray();
		assertEquals("00000001" + "6742c01ed901" + "00000001" + "68cb83" + "00000001" + "658811", BufferUtils.encodeHexString(annexB));
		assertEquals("00000001658811", BufferUtils.encodeHexString(H264Utils.breakH264PacketIntoDelimitedNALUnits(lengthPrefixed(idr), 0, 7, 2, parts).toByteArray()));
		assertEquals("000000016742c01ed901" + "0000000168cb83", BufferUtils.encodeHexString(H264Utils.configPartsToSmoothPrivateData(parts)));

		byte[] mixed = {0x17, 1, 0, 0, 0, 0, 0, 1, 0x09, 0x10, 0, 0, 0, 1, 0x65, (byte)0x88};
		// From offset 5 on, each 00000001 start code is replaced by its NAL's 4-byte length, 2
		// here. The 5 bytes before the offset are kept.
		assertEquals("1701000000" + "000000020910" + "000000026588", BufferUtils.encodeHexString(H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 4)));
		byte[] lengths = {0, 0, 2, 0x09, 0x10, 0, 2, 0x65, (byte)0x88};
		// Starting at offset 1, each 2-byte length is widened to 4 bytes, and the leading byte is
		// kept as it was.
		assertEquals("00000000020910000000026588", BufferUtils.encodeHexString(H264Utils.fixH264VideoNALLenStartcodeMix(lengths, 1, lengths.length - 1, 2)));
	}
}
