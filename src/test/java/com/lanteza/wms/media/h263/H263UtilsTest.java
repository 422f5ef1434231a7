package com.lanteza.wms.media.h263;

import static org.junit.Assert.*;

import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;

import org.junit.Test;

/**
 * Sorenson Spark to H.263 picture headers, as RTPPacketizerRFC2190H263 turns them. The H.263 frame-size table
 * H263FRAMESIZES is empty in the code as it stands, so decodeH263Header stops at its size lookup.
 */
public class H263UtilsTest
{
	private static H263Frame spark(int width, int height, int type)
	{
		H263Frame frame = new H263Frame();
		frame.width = width;
		frame.height = height;
		frame.frameType = type;
		frame.timeStamp = 5;
		frame.qscale = 5;
		byte[] b = new byte[12];
		H263Utils.encodeSorensonSparkHeader(new BitWriter(b), frame);
		return H263Utils.decodeSorensonSparkHeader(new BitReader(b));
	}

	@Test
	public void sparkHeadersBecomeH263Headers()
	{
		H263Frame qcif = spark(176, 144, 1);
		assertEquals(3, qcif.format);
		assertEquals(176, qcif.width);
		assertEquals(144, qcif.height);
		assertEquals(1, qcif.frameType);
		assertEquals(5, qcif.qscale);
		H263Frame small = spark(200, 100, 0);
		assertEquals(0, small.format);
		assertEquals(200, small.width);
		assertEquals(100, small.height);
		H263Frame large = spark(640, 360, 2);
		assertEquals(1, large.format);
		assertEquals(640, large.width);
		assertEquals(2, large.frameType);

		byte[] out = new byte[8];
		BitWriter writer = new BitWriter(out);
		H263Utils.encodeH263Header(writer, qcif);
		assertEquals(34, writer.count());
		assertEquals("8016" + "0a0500", BufferUtils.encodeHexString(out, 0, 5));

		H263Frame h263 = H263Utils.decodeH263Header(out, 0);
		assertEquals(5, h263.timeStamp);
		assertEquals(2, h263.format);
	}

	@Test
	public void extendedHeaderWithoutCustomClockTicksAtNtscRate()
	{
		byte[] b = new byte[16];
		BitWriter writer = new BitWriter(b);
		writer.putInt(6, 32);
		writer.putInt(8, 5);
		writer.putInt(5, 0x10); // marker, then no split screen, doc, freeze or snr
		writer.putInt(3, 7); // extended type
		writer.putInt(3, 1); // ufep
		writer.putInt(3, 6); // custom source format
		writer.putInt(15, 0); // no custom clock, option flags, pixel aspect
		writer.putInt(10, 0); // picture type, pquant, gzi
		writer.putInt(4, 15); // own aspect ratio
		writer.putInt(9, 87);
		writer.putInt(1, 1);
		writer.putInt(9, 72);
		writer.putInt(8, 12);
		writer.putInt(8, 11);
		H263Frame frame = H263Utils.decodeH263Header(b, 0);
		assertEquals(352, frame.width);
		assertEquals(288, frame.height);
		assertEquals(1001, frame.time_base_num);
		assertEquals(30000, frame.time_base_den);
	}
}
