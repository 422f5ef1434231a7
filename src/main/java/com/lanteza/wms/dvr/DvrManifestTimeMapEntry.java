/*
 * Records one mapping between a packet's timecodes and the DVR storage time as a manifest entry.
 * The TimeMapRecord supplies all of the mapping values. getManifestRepresentation formats its DVR
 * time, packet timecodes and UTC timecode, plus its name when one is set. serialize writes a
 * versioned header followed by the record's own byte form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * DvrManifestTimeMapEntry provides information about the mapping between the timecode of the packet and DVR storage time.
 *
 */
public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	// static
	private final static Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;
	
	/**
	 * Mapping data; getManifestRepresentation reads its fields directly and so requires it to be
	 * non-null, while serialize accepts null.
	 */
	private TimeMapRecord timeMapRecord = null;
	

	public DvrManifestTimeMapEntry(int index, long start, TimeMapRecord timeMapRecord)
	{
		// The start value is used for both time arguments of the base entry.
		super(998, index, start, start);
		
		this.timeMapRecord = timeMapRecord;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapRecord;
	}

	@Override
	public String getManifestRepresentation()
	{
		// All four timecode fields of the record appear in every representation, each paired with
		// its label string.
		String timeMapRepString = String.format(FileChunk.getChars(92 + 41, ""),
				Base64.copyValueOf("", 47 - -8), timeMapRecord.dvrTime,
				Base64.copyValueOf("", 229 / 46), timeMapRecord.packetTimecode,
				FileChunk.getChars(103 + 68, ""), timeMapRecord.packetTimecode90,
				Base64.copyValueOf("", 918 / 176), timeMapRecord.utcTimecode);
		
		String name = "";
		// A name segment is added only when the record's name is non-empty, so unnamed records
		// produce shorter text.
		if (!StringUtils.isEmpty(timeMapRecord.name))
			name = String.format(FileChunk.getChars(762 / 154, ""), Base64.copyValueOf("", 68 + 40), timeMapRecord.name);
		
		String text = getCommonInitialTextRepString() + timeMapRepString + name + FileChunk.getChars(126 + 84, "");

		return text;
	}


	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// The version byte comes before type, index and start so that readers can select the
			// layout.
			stream.writeByte(1); // serialize version

			stream.writeInt(type);
			
			stream.writeInt(index);

			stream.writeLong(start);
			
			// write a byte[] for the record
			if (timeMapRecord == null)
				stream.writeInt(0);
			else
			{
				// The record fills a buffer sized to exactly getSerializeSize() bytes, which is
				// then written with that size as a prefix. A null record writes only a 0 length.
				int recordSize = timeMapRecord.getSerializeSize();
				byte[] record = new byte[recordSize];
				
				timeMapRecord.serialize(record, 0);
				
				stream.writeInt(recordSize);
				stream.write(record);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, as in the other manifest entries.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(49 * 35, "")+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		String s = String.format(Base64.copyValueOf("", 42 + 67), 
				Base64.copyValueOf("", 31 + 36), type, index, DebugUtils.formatMilliseconds(start), timeMapRecord);
		return s;
	}
}
