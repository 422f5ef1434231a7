/*
 * Represents an onMetaData packet as a manifest entry that keeps the chunk artifact holding it and
 * the raw packet bytes. serialize writes the entry as a versioned binary record, and
 * getManifestRepresentation renders it as manifest text from the common prefix, the stop time, the
 * artifact details and the encoded bytes. The constructor passes one start value for both time
 * arguments of the base entry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * DvrManifestOnMetadataEntry provides a manifest entry to describe DVR onMetaData packet.
 *
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	// static
	private final static Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	/**
	 * Chunk artifact that holds the packet; it may be null, and then serialize writes zero fields
	 * and the manifest text leaves out the artifact part.
	 */
	protected DvrChunkArtifact artifact = null;
	/**
	 * Raw onMetaData payload that is serialized with a length prefix and encoded into the manifest
	 * text.
	 */
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int index, long start, DvrChunkArtifact artifact, byte[] data)
	{
		// The same start is passed for both time arguments of the base entry, so this entry covers
		// one point in time rather than a span.
		super(0, index, start, start);
		this.artifact = artifact;
		this.data = data;
	}
		
	public byte[] getData()
	{
		return data;
	}
	
	
	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// Readers of the record depend on this version byte and the exact field order that
			// follows it.
			stream.writeByte(1); // serialize version

			stream.writeInt(type);
			
			stream.writeInt(index);

			stream.writeLong(start);
			
			if (artifact != null)
			{
				// writeBytes emits one byte per char and drops the high bits, so the char count
				// from length() equals the number of bytes written after it.
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);
				
				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);

				stream.writeInt(artifact.size);

			}
			else
			{
				// Three zero ints keep the record layout fixed when there is no artifact: empty
				// container, empty artifact name and size 0.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
		
			// Null and empty data both serialize as a single 0 length with no bytes after it.
			if (data != null && data.length>0)
			{
				stream.writeInt(data.length);
				stream.write(data);
			}
			else
				stream.writeInt(0);
		}
		catch (Exception e)
		{
			// The error is logged and not rethrown, so the caller cannot tell that the record on
			// the stream may be incomplete.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 521 / 83)+e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public String getManifestRepresentation()
	{
		String stopTimeText = String.format(Base64.copyValueOf("", 9 * 61), FileChunk.getChars(46 - -62, ""), stop);
		String text = getArtifactsTextRepresentation();
		String onMetadataText = String.format(FileChunk.getChars(-3 - -31, ""), Base64.copyValueOf("", 54 - 26), encodeBytes(data));

		// Parts are joined in a fixed order: common prefix, stop time, artifact text (possibly
		// empty), encoded metadata, then a closing string.
		return getCommonInitialTextRepString() + stopTimeText + text + onMetadataText + Base64.copyValueOf("", 1479 / 218);
	}

	protected String getArtifactsTextRepresentation()
	{
		String text = "";
		// With no artifact the text stays empty, so the manifest line carries no size or artifact
		// name.
		if (artifact != null)
			text = String.format(FileChunk.getChars(29 - -46, ""), Base64.copyValueOf("", -16 - 41), artifact.size, FileChunk.getChars(512 / 91, ""), artifact.artifact);
		return text;
	}

	@Override
	public String toString()
	{
		String s = String.format(Base64.copyValueOf("", 45 * 35), 
				FileChunk.getChars(202 / 65, ""), type, index, DebugUtils.formatMilliseconds(start), artifact, data.length);
		return s;
	}
}
