/*
 * Builds an abst bootstrap box field by field with DataOutputStream, which writes big-endian, and
 * parses it with AbstParser. The box has one segment run table entry and two fragment run table
 * entries. The checks cover the header fields, the null-terminated movie id, an empty DRM string,
 * and the run entries. The second fragment's accrued duration of 5000000000 is above
 * Integer.MAX_VALUE (2147483647), so the parser must read that field as 64 bits.
 */
package com.lanteza.wms.parsers.abst;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class AbstParserTest
{
	@Test
	public void bootstrapBoxGivesSegmentAndFragmentRuns() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeBytes("abst");
		out.writeInt(0x00000000);
		out.writeInt(3);
		out.writeByte(0x20);
		out.writeInt(1000);
		// A 64-bit media time, read back whole as abst.mediaTime.
		out.writeLong(123456789012L);
		out.writeLong(0);
		// The movie id ends in a zero byte, which the parser drops, giving "movie".
		out.writeBytes("movie\0");
		out.write(new byte[] {0, 0, 0});
		out.write(new byte[] {0, 0, 0});
		out.writeByte(1);
		out.write(new byte[8]);
		out.writeInt(0);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(1);
		out.writeInt(1);
		// The 40 written here is the value the test reads back as fp2 of the single segment run
		// pair.
		out.writeInt(40);
		out.writeByte(1);
		out.write(new byte[8]);
		out.writeInt(0);
		// The timescale of the fragment run table, separate from the box's own 1000 written
		// earlier.
		out.writeInt(1000);
		out.writeByte(0);
		out.writeByte(0);
		out.writeInt(2);
		out.writeInt(1);
		out.writeLong(0);
		out.writeInt(4000);
		out.writeInt(2);
		// This value does not fit in an int, so reading it back intact shows a full 8-byte read.
		out.writeLong(5000000000L);
		out.writeInt(3000);

		AbstData abst = new AbstParser().parseAbstBytes(bytes.toByteArray());
		assertEquals(3, abst.bootstrapVersion);
		assertEquals(1000, abst.timescale);
		assertEquals(123456789012L, abst.mediaTime);
		assertEquals("movie", abst.movieId);
		assertEquals("", abst.drmData);
		assertEquals(1, abst.asrt.fragmentPair.length);
		assertEquals(40, abst.asrt.fragmentPair[0].fp2);
		assertEquals(1000, abst.afrt.timescale);
		assertEquals(2, abst.afrt.fragmentEntries.length);
		assertEquals(5000000000L, abst.afrt.fragmentEntries[1].accruedDuration);
		assertEquals(3000, abst.afrt.fragmentEntries[1].duration);
	}
}
