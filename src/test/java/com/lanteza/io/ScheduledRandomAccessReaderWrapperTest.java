/*
 * Checks that the wrapper returns the underlying bytes when reads span its blocks, reach the end,
 * and restart after a seek back past the end.
 */
package com.lanteza.io;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	@Test
	public void readsAcrossBlocksAndSeeks() throws Exception
	{
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		ScheduledRandomAccessReaderWrapper in = new ScheduledRandomAccessReaderWrapper(null, new BytesRandomAccessReader(data), 1000, 300);
		in.open();
		assertEquals(data[0] & 0xFF, in.read());
		byte[] buf = new byte[1200];
		// After one byte, the next 1200 cover offsets 1 to 1200, so buf[1199] is data[1200] and
		// the pointer is at 1201.
		assertEquals(1200, in.read(buf, 0, buf.length));
		assertEquals(data[1200], buf[1199]);
		assertEquals(1201, in.getFilePointer());

		in.seek(2400);
		assertEquals(2400, in.getFilePointer());
		assertEquals(100, in.read(buf, 0, buf.length));
		assertEquals(data[2499], buf[99]);
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 10));

		in.seek(5);
		assertEquals(data[5] & 0xFF, in.read());
	}
}
