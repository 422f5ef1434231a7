/*
 * Groups several index ranges, possibly of different entry types, and answers whether a given type
 * and index fall inside any of them. serialize writes a version byte, the range count and each
 * range as a length-prefixed record from DvrManifestEntryRange.serialize. deserialize reads the
 * same layout and appends the rebuilt ranges to the list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * The list is public and mutable, so callers can change it directly as well as through
	 * addRange.
	 */
	public List<DvrManifestEntryRange> ranges;

	public DvrManifestEntryRangeGroup()
	{
		ranges = new ArrayList<DvrManifestEntryRange>();
	}

	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}

	/**
	 * Returns true at the first range whose type matches and that holds the index, so overlapping
	 * ranges give the same answer.
	 */
	public boolean isInRange(int type, int index)
	{
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
				return true;
		}
		return false;
	}
	
	/**
	 * A group whose ranges are all empty counts as empty, just like a group with no ranges.
	 */
	public boolean isEmpty()
	{
		if(ranges.isEmpty())
			return true;
		
		for (DvrManifestEntryRange range : ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}

	private final void serializeTo(DataOutputStream dos)
	{
		try
		{
			byte version = 0x01;
			dos.writeByte(version);

			// The count comes before the records so the reader knows how many length-prefixed
			// records to read.
			dos.writeInt(ranges.size());

			for (DvrManifestEntryRange range : ranges)
			{
				byte[] data = range.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -10 - -17) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserializeFrom(ByteBuffer.wrap(data));
	}

	/**
	 * Rebuilt ranges are added to whatever the list already holds, so deserializing into a filled
	 * group keeps the earlier ranges.
	 */
	private final void deserializeFrom(ByteBuffer bb)
	{
		try
		{
			byte version = bb.get();
			int numrecs = bb.getInt();
			if(numrecs > 0)
			{
				for (int i = 0; i < numrecs; i++)
				{
					int recsize = bb.getInt();
					// A record whose size is 0 or less adds no range but still counts toward
					// numrecs, so the loop stays aligned with the writer.
					if(recsize > 0)
					{
						byte[] data = new byte[recsize];
						bb.get(data, 0, data.length);
	
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(data);
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(9 - 58, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(29 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		// One formatted piece is added per range, and the joined pieces are then placed into an
		// outer format.
		String s = "";
		for (DvrManifestEntryRange range : ranges)
			s += String.format(Base64.copyValueOf("", 595 / 128), new Object[] { range.getType(), range.getStartIndex(), range.getEndIndex() });
		s = s + "";
		String typeString = String.format(FileChunk.getChars(169 / 49, ""), s);
		return typeString;
	}
}
