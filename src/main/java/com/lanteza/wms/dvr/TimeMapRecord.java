/*
 * Holds one time mapping and converts it to and from a fixed binary layout: four 8-byte longs, a
 * 4-byte name length, then the UTF-8 name bytes, written and read in the same order.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One DVR time mapping as the manifest keeps it: DVR time, packet timecode (ms and 90 kHz), wall clock time
 * and an optional name.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long packetTimecode90 = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long packetTimecode90, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		this.utcTimecode = utcTimecode;
	}

	private byte[] nameBytes()
	{
		// A null name serializes as zero bytes.
		return name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
	}

	public int getSerializeSize()
	{
		// For the name "abc" this is 32 + 4 + 3 = 39 bytes.
		return 4 * 8 + 4 + nameBytes().length;
	}

	public void serialize(byte[] buffer, int offset)
	{
		byte[] nameBytes = nameBytes();
		// The wrap is bounded to exactly this record's size from offset, so the buffer needs that
		// much room; ByteBuffer's default big-endian order applies both when writing and when
		// reading.
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, getSerializeSize());
		bb.putLong(dvrTime);
		bb.putLong(packetTimecode);
		bb.putLong(packetTimecode90);
		bb.putLong(utcTimecode);
		bb.putInt(nameBytes.length);
		bb.put(nameBytes);
	}

	public void deserialize(byte[] buffer, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, len);
		dvrTime = bb.getLong();
		packetTimecode = bb.getLong();
		packetTimecode90 = bb.getLong();
		utcTimecode = bb.getLong();
		int nameLen = bb.getInt();
		// A zero or negative length gives a null name, so an empty name comes back as null.
		if (nameLen > 0)
		{
			byte[] nameBytes = new byte[nameLen];
			bb.get(nameBytes);
			name = new String(nameBytes, StandardCharsets.UTF_8);
		}
		else
			name = null;
	}

	public String toString()
	{
		return "TimeMapRecord[dvrTime:" + dvrTime + " packetTimecode:" + packetTimecode + " packetTimecode90:" + packetTimecode90 + " utcTimecode:" + utcTimecode + (name == null ? "" : " name:" + name) + "]";
	}
}
