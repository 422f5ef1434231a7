/*
 * Describes a range of entry indexes for one entry type, backed by IndexRange, and converts it to
 * and from a small versioned binary record. serializeTo writes a version byte, the type and the
 * start and end indexes, 13 bytes in all, and deserializeFrom reads them back in that order.
 * DvrManifestEntryRangeGroup stores these records length-prefixed and rebuilds each one through
 * the no-argument constructor followed by deserialize.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}

	DvrManifestEntryRange(int type)
	{
		// Both ends become -1.
		this(type, -1, -1);
	}

	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		// An end before the start is raised to the start, so type 9 with start 5 and end 3 stores
		// the range 5 to 5; deserializeFrom does not apply this rule.
		if (endIndex < startIndex)
			endIndex = startIndex;
		this.range = new IndexRange(startIndex, endIndex);
	}

	public int getType()
	{
		return type;
	}

	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}

	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}

	/**
	 * Failures are logged and swallowed, so serialize may return a shorter array instead of
	 * throwing.
	 */
	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			byte version = 0x01;
			dos.writeByte(version);

			dos.writeInt(type);
			IndexRange range = this.range;
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(227 / 46, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		deserializeFrom(ByteBuffer.wrap(bytes));
	}

	/**
	 * Fills this object in place, replacing its type and range; the version byte is read only to
	 * step past it.
	 */
	private final void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			byte version = bb.get();
			type = bb.getInt();
			int start = bb.getInt();
			int end = bb.getInt();
			range = new IndexRange(start, end);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(37 * 31, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(-5 + 41, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		String s = String.format(Base64.copyValueOf("", 31 - 18), new Object[] {FileChunk.getChars(3 * 37, ""), type, range.getStartIndex(), range.getEndIndex()});
		return s;
	}
}
