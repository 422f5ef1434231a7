/*
 * Holds one chunk entry of a DVR manifest: its type, index, start and stop timecodes, an optional
 * chunk artifact and optional encryption info. It can turn that entry into a binary record or a
 * text line. serialize writes its fields in the exact order DvrManifestEntryFactory.deserialize
 * reads them for types 8, 9 and 18, so the two must change together. The text form joins the
 * shared prefix from getCommonInitialTextRepString with the stop time, an artifact part and an
 * encryption part; each of the last two is empty when its field is null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	/**
	 * Null means the entry has no chunk file; serialize then writes two zero lengths and a zero
	 * size, which the factory reads back as a null artifact.
	 */
	protected DvrChunkArtifact artifact = null;
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long startTimecode, long stopTimecode, DvrChunkArtifact dvrArtifact)
	{
		this(type, index, startTimecode, stopTimecode, dvrArtifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long startTimecode, long stopTimecode, DvrChunkArtifact dvrArtifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, startTimecode, stopTimecode);
		artifact = dvrArtifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	/**
	 * Any I/O failure is logged and swallowed, so callers get whatever bytes were written before
	 * the error rather than an exception.
	 */
	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(start);
			dos.writeLong(stop);
			

			if(artifact != null)
			{
				// writeBytes emits one byte per char, so the char count from length() equals the
				// number of bytes that follow it.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			
			// The encryption bytes are length-prefixed, and a length of 0 makes the reader leave
			// the holder null, so a holder that serializes to no bytes also comes back as null.
			if(encryptions != null)
			{
				byte[] encbytes = encryptions.serialize();
				dos.writeInt(encbytes.length);
				dos.write(encbytes);
			}
			else
			{
				dos.writeInt(0);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(16 - 54, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	@Override
	public String getManifestRepresentation()
	{
		String encryptionsRepStr = "";
		String artifactRepStr = "";

			String newEntry = FileChunk.getChars(25 * 5, "");
			newEntry = String.format(newEntry, Base64.copyValueOf("", 3 + 99), stop);
			
			artifactRepStr = getArtifactsTextRepresentation();
			encryptionsRepStr = getEncryptionsTextRepresentation();
			
			return getCommonInitialTextRepString() + newEntry + artifactRepStr + encryptionsRepStr + (Base64.copyValueOf("", 5 * 61));
	}

	protected String getEncryptionsTextRepresentation()
	{
		String encryptionsRepStr = "";

		// An empty holder yields no text here, while serialize still writes whatever bytes such a
		// holder produces.
		if(encryptions != null && !encryptions.isEmpty())
		{
			encryptionsRepStr = FileChunk.getChars(-27 + 73, "");
			encryptionsRepStr = String.format(encryptionsRepStr, FileChunk.getChars(785 / 141, ""), Base64.encodeBytes(encryptions.serialize()));
		}
		
		return encryptionsRepStr;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String artifactRepStr = "";
		if(artifact != null)
		{
			artifactRepStr = FileChunk.getChars(557 / 88, "");
			artifactRepStr = String.format(artifactRepStr, FileChunk.getChars(7 + 3, ""), artifact.size, Base64.copyValueOf("", 3 * 53), artifact.artifact);
		}
		return artifactRepStr;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-60 - -19, ""), Base64.copyValueOf("", 118 + 35), type, index, DebugUtils.formatMilliseconds(start), DebugUtils.formatMilliseconds(stop) , DebugUtils.formatMilliseconds(stop-start));
	}
}
