/*
 * Builds H.264, MPEG-4 part 2 and MPEG-2 video headers bit by bit with BitWriter, then checks the
 * frame size, display size, frame rate and profile that
 * CodecConfigInfoUtils.parseCodecConfigInfoVideo reads from them. For H.264 the bits form an SPS.
 * highProfileSPS escapes it, and avcC wraps it with a PPS into a decoder configuration record. Cut
 * or malformed records must give null.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * The video configuration that RTPStream and RTPTrack read through CodecConfigInfoUtils: H.264 avcC (7), MPEG-4 part 2
 * headers (10) and MPEG-2 sequence headers (11).
 */
public class CodecConfigInfoUtilsTest
{
	/**
	 * JUnit makes a new instance for each test, so buf starts zeroed and bits starts at bit 0.
	 */
	private final byte[] buf = new byte[64];
	private final BitWriter bits = new BitWriter(buf);

	/**
	 * Writes value as unsigned Exp-Golomb: len-1 zero bits, then value+1 in len bits. For ue(4), v
	 * = 5 and len = 3, so the bits are 00101.
	 */
	private void ue(int value)
	{
		int v = value + 1;
		int len = 32 - Integer.numberOfLeadingZeros(v);
		bits.putInt(len - 1, 0);
		bits.putInt(len, v);
	}

	private byte[] written()
	{
		// Rounds the bit count up to whole bytes, so 13 bits give 2 bytes; the unused low bits of
		// the last byte stay zero.
		return Arrays.copyOf(buf, (bits.count() + 7) / 8);
	}

	static byte[] highProfileSPS()
	{
		CodecConfigInfoUtilsTest t = new CodecConfigInfoUtilsTest();
		BitWriter w = t.bits;
		// The NAL header byte of an SPS, then profile_idc 100, constraint flags 0 and level 30;
		// avcC copies these three bytes.
		w.putInt(8, 0x67);
		w.putInt(8, 100);
		w.putInt(8, 0);
		w.putInt(8, 30);
		t.ue(0);
		t.ue(1);		// chroma_format_idc 4:2:0
		t.ue(0);
		t.ue(0);
		w.putInt(2, 0);
		t.ue(0);
		t.ue(2);		// pic_order_cnt_type
		t.ue(1);
		w.putInt(1, 0);
		t.ue(19);		// 20 macroblocks: 320
		t.ue(14);		// 15 macroblocks: 240
		w.putInt(2, 3);
		w.putInt(1, 1);	// cropping: 4 units of 2 lines at the bottom
		t.ue(0);
		t.ue(0);
		t.ue(0);
		t.ue(4);
		w.putInt(2, 3);	// VUI, aspect ratio
		w.putInt(8, 255);
		w.putInt(16, 4);
		w.putInt(16, 3);
		w.putInt(3, 0);
		w.putInt(1, 1);	// timing: 50 / (2 * 1)
		w.putInt(32, 1);
		w.putInt(32, 50);
		w.putInt(1, 1);
		byte[] raw = t.written();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Emulation prevention: after two zero bytes, a byte from 0 to 3 gets an 0x03 written
		// before it and the zero run restarts, so 00 00 01 becomes 00 00 03 01.
		int zeros = 0;
		for (byte b : raw)
		{
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Writes version 1, the SPS's profile, compatibility and level bytes, 0xff for 4-byte NAL
	 * lengths and 0xe1 for one SPS. Each parameter set follows behind a 16-bit length whose high
	 * byte is written as 0, so both sets must stay under 256 bytes.
	 */
	static byte[] avcC(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xff);
		out.write(0xe1);
		out.write(0);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(1);
		out.write(0);
		out.write(pps.length);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	@Test
	public void h264ConfigurationGivesSizeCropAspectAndRate()
	{
		byte[] sps = highProfileSPS();
		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, avcC(sps, new byte[] {0x68, (byte)0xeb, (byte)0xe3, (byte)0xcb}));
		assertEquals(320, info.getFrameWidth());
		// 15 macroblocks of 16 lines make 240, and 4 crop units of 2 lines leave 232; 320 times
		// the 4:3 sample aspect is 426.67, truncated to 426.
		assertEquals(232, info.getFrameHeight());
		assertEquals(426, info.getDisplayWidth());
		assertEquals(232, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		// At 12 bytes the record ends four bytes into the SPS, since 8 header bytes come before
		// it.
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, Arrays.copyOf(avcC(sps, new byte[] {0x68}), 12)));
		// A version byte of 0, with the record ending before the SPS length is complete.
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, new byte[] {0, 0x64, 0, 30, (byte)0xff, (byte)0xe1, 0}));
	}

	@Test
	public void mpeg4AndMpeg2HeadersGiveTheirSizes()
	{
		bits.putInt(32, 0x1B0);
		bits.putInt(8, 0xf5);
		bits.putInt(32, 0x120);
		bits.putInt(1, 0);
		bits.putInt(8, 1);
		bits.putInt(1, 0);
		bits.putInt(4, 2);		// 12:11 pixels
		bits.putInt(1, 0);
		bits.putInt(2, 0);
		bits.putInt(1, 1);
		bits.putInt(16, 25);
		bits.putInt(1, 1);
		bits.putInt(1, 1);		// fixed rate: 5 bits of increment
		bits.putInt(5, 1);
		bits.putInt(1, 1);
		bits.putInt(13, 176);
		bits.putInt(1, 1);
		bits.putInt(13, 144);
		bits.putInt(8, 0xff);
		ICodecConfigInfoVideo mpeg4 = CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, written());
		assertEquals(176, mpeg4.getFrameWidth());
		assertEquals(144, mpeg4.getFrameHeight());
		// 176 times the 12:11 pixel aspect gives 192.
		assertEquals(192, mpeg4.getDisplayWidth());
		assertEquals(25.0, mpeg4.getFrameRate(), 0.001);
		// A VOP start code with no VOL header before it gives null.
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(10, new byte[] {0, 0, 1, (byte)0xb6, 0, 0}));

		byte[] b = new byte[24];
		BitWriter w = new BitWriter(b);
		w.putInt(32, 0x1B3);
		w.putInt(12, 720);
		w.putInt(12, 576);
		w.putInt(4, 2);
		w.putInt(4, 3);
		// The 32 zero bits cover bit_rate (18), marker (1), vbv_buffer_size (10) and three one-bit
		// flags.
		w.putInt(32, 0);		// bit rate, marker, buffer size, constrained, no matrices
		w.putInt(32, 0x1B5);
		w.putInt(4, 1);
		w.putInt(1, 0);
		w.putInt(3, 4);
		w.putInt(4, 8);
		w.putInt(1, 1);
		w.putInt(2, 1);
		w.putInt(2, 1);		// width + 4096
		w.putInt(2, 0);
		ICodecConfigInfoVideo mpeg2 = CodecConfigInfoUtils.parseCodecConfigInfoVideo(11, b);
		assertEquals(720 + 4096, mpeg2.getFrameWidth());
		assertEquals(576, mpeg2.getFrameHeight());
		assertEquals(4, ((com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo)mpeg2).getProfile());
		// The same valid bytes under codec id 9 give null.
		assertNull(CodecConfigInfoUtils.parseCodecConfigInfoVideo(9, b));
	}
}
