/*
 * Packs one DVR repeater event into a framed byte record and reads it back. serialize writes a
 * common body (type byte, timecode, sequence, stream name) followed by a type-specific section.
 * With a non-empty key it then passes the body through CupertinoEncInfo, and it puts a 4-byte
 * header in front: a 16-bit length, version byte 1 and a flags byte whose low bit marks a key.
 * deserialize walks the same layout in the same order, so the two switch blocks must stay in step
 * field for field. addEntriesToRepeaterHolders splits a large entry list into several add-entries
 * holders before they are serialized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> ownerClass = DvrRepeaterHolder.class;
	/**
	 * Type codes are written as a single byte at the start of the body. Each fits in a signed
	 * byte, so readByte returns it unchanged, e.g. 100 for REPEATER_MSG.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";
	
	/**
	 * Written into every body but assigned only from received data in deserialize, so holders
	 * built locally send 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	/**
	 * Each constructor fills at most one of manifest, manifestEntries and entryRanges. serialize
	 * reads the one that matches repeaterType and sends a length of 0 when it is null.
	 */
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	
	public DvrRepeaterHolder()
	{
		
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * The list is kept by reference, so later changes to it show up in what serialize writes.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> entries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = entries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the flags byte at offset 3 of a framed record, after the 2-byte length and the version
	 * byte, and reports whether its low bit is set. serialize sets that bit when a non-empty key
	 * is used. Records shorter than 4 bytes give false.
	 */
	public static boolean sniffForEncryption(byte[] payload, int payloadOffset, int payloadLen)
	{
		boolean sniff = false;
		
		try
		{
			if (payloadLen >= 4)
				sniff = ((payload[payloadOffset+3] & 0x01) == 0x01) ? true : false;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(671 / 220, "")+ex.toString());
			ex.printStackTrace();
			sniff = false;
		}
		
		return sniff;
	}
	
	/**
	 * Returns an empty holder (type 0) when the record is under 4 bytes or the declared length is
	 * too large. Returns null when any read or decode throws.
	 */
	public static DvrRepeaterHolder deserialize(byte[] payload, int payloadOffset, int payloadLen, String encryptionKey)
	{
		DvrRepeaterHolder chunk = new DvrRepeaterHolder();
		
		try
		{
			if (payloadLen >= 4)
			{
				int offset = 0;
				
				// Declared body length from the header; the body itself starts at offset 4.
				int dlen = BufferUtils.byteArrayToInt(payload, payloadOffset+offset, 2);
				offset += 2;
				
				if (dlen > (payloadLen-offset))
				{
					WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(52 - -60, "")+dlen+""+payloadLen);
				}
				else
				{
					// Version byte, read and skipped.
					BufferUtils.byteArrayToInt(payload, payloadOffset+offset, 1);
					offset += 1;
					
					byte flags = payload[payloadOffset+offset];
					offset += 1;
					
					byte dataBytes[] = new byte[dlen];
					// Throws when fewer than dlen bytes follow the header; the catch below then
					// returns null.
					System.arraycopy(payload, payloadOffset+offset, dataBytes, 0, dlen);
					
					// With a non-empty key the body goes through the reverse of
					// encodeStreamPayload, so both sides must use the same key.
					byte decodeBytes[] = decodeBytePayload(dataBytes, encryptionKey);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(decodeBytes);
					DataInputStream dis = new DataInputStream(bais);
					
					// The field order must match serialize exactly.
					chunk.repeaterType = dis.readByte();
					chunk.timecode = dis.readLong();
					chunk.sequence = dis.readLong();
					chunk.versionedStreamName = dis.readUTF();
									
					// Types with no case here (start, end, reset and unknown codes) carry only the
					// common fields.
					switch(chunk.repeaterType)
					{
					case REPEATER_MSG:
						chunk.repeaterMessage = dis.readUTF();
						break;
					case REPEATER_INITIAL_MANIFEST:
						int sslen = dis.readInt();
						// A length of 0 means serialize had no manifest, so manifest stays null.
						if (sslen > 0)
						{
							byte mdata[] = readBlock(dis, sslen);
							chunk.manifest = new DvrInternalManifest();
							chunk.manifest.deserialize(mdata);
						}
						break;
					case REPEATER_ADD_MANIFEST_ENTRIES:
						int llen = dis.readInt();
						if (llen > 0)
						{
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for(int i=0; i<llen; i++)
							{
								// Entries with a length of 0 or less are skipped, so the list can
								// hold fewer than llen items.
								int elen = dis.readInt();
								if (elen > 0)
								{
									byte edata[] = readBlock(dis, elen);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(edata);
									entries.add(entry);
								}
								
							}
							chunk.manifestEntries = entries;
						}						
						break;
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						sslen = dis.readInt();
						if (sslen > 0)
						{
							byte mdata[] = readBlock(dis, sslen);
							chunk.entryRanges = new DvrManifestEntryRangeGroup();
							chunk.entryRanges.deserialize(mdata);
						}
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", -69 + 99)+ex.toString());
			chunk = null;
		}
		
		return chunk;
	}
	
	/**
	 * Checks the length against the bytes left before allocating, so a corrupt length fails with
	 * EOFException instead of allocating a large array. For a stream over a byte array,
	 * available() is exactly the unread count.
	 */
	private static byte[] readBlock(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException("block length " + len + " exceeds remaining " + dis.available());
		byte data[] = new byte[len];
		dis.readFully(data);
		return data;
	}
	
	public static DvrRepeaterHolder deserialize(byte[] payload, int payloadOffset, int payloadLen)
	{
		return deserialize(payload, payloadOffset, payloadLen, null);
	}
	
	/**
	 * Builds a message holder with sequence 0 and an empty stream name. The message must not be
	 * null: writeUTF throws on null, and serialize then returns a record with no header.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder msg = new DvrRepeaterHolder();
		msg.setRepeaterType(REPEATER_MSG);
		msg.setRepeaterMessage(message);
		return msg;
	}
	
	/**
	 * Appends one add-entries holder per batch of up to 100 entries, e.g. 250 entries give holders
	 * of 100, 100 and 50. Each holder keeps a subList view, so the source list must not be
	 * structurally changed before these holders are serialized. Null or empty input adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		final int batchSize = 100;
		
		int size = manifestEntries.size();	
		for (int i = 0; i < size; i += batchSize)
		{
			int end = Math.min(i + batchSize, size);
			DvrRepeaterHolder rr = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, end));
			repeaterHolders.add(rr);
		}				
	}
	
	/**
	 * Returns a DvrRepeaterHolderSerialized whose header array holds the whole framed record
	 * (header plus body) with hoffset 0; its data fields are left unset. If writing fails, the
	 * result still carries type and timecode but header stays null.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{
		DvrRepeaterHolderSerialized chunk = new DvrRepeaterHolderSerialized();
		
		chunk.timecode = this.timecode;
		chunk.type = repeaterType;
		
		try
		{			
			byte flags = 0;
			
			boolean hasEncryption = !StringUtils.isEmpty(encryptionKey);
			flags = (byte) ((hasEncryption) ? 0x01 : 0x00);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
		
			// Every listed type except REPEATER_RESET sets the output type to 9. Reset and unknown
			// types keep repeaterType.
			switch(repeaterType)
			{
			case REPEATER_START:
				chunk.type = 9;
				break;
			case REPEATER_END:
				chunk.type = 9;
				break;
			case REPEATER_MSG:
				chunk.type = 9;
				dos.writeUTF(repeaterMessage);
				break;
			case REPEATER_INITIAL_MANIFEST:
				chunk.type = 9;
				// A null manifest is sent as length 0, which deserialize reads as no manifest.
				if (manifest == null)
					dos.writeInt(0);
				else
				{
					byte mdata[] = manifest.serialize(true);
					dos.writeInt(mdata.length);
					dos.write(mdata);
				}
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				chunk.type = 9;
				if (manifestEntries == null || manifestEntries.isEmpty())
					dos.writeInt(0);
				else
				{
					// Writes the count first, then each entry as a length-prefixed block, matching
					// the loop in deserialize.
					dos.writeInt(manifestEntries.size());
					for(DvrManifestEntry entry : manifestEntries)
					{
						byte edata[] = entry.serialize();
						dos.writeInt(edata.length);
						dos.write(edata);
					}
				}
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				chunk.type = 9;
				if (entryRanges == null)
					dos.writeInt(0);
				else
				{
					byte mdata[] = entryRanges.serialize();
					dos.writeInt(mdata.length);
					dos.write(mdata);
				}
				break;
			default:
				break;
			}
			
			byte encodeBytes[] = encodeStreamPayload(baos, encryptionKey);

			ByteArrayOutputStream hbaos = new ByteArrayOutputStream();
			DataOutputStream hdos = new DataOutputStream(hbaos);
			// write header
			hdos.writeShort(encodeBytes.length);
			hdos.writeByte(0x01);	// version 1
			// This is the byte whose low bit sniffForEncryption tests.
			hdos.writeByte(flags);
			// write payload
			hdos.write(encodeBytes);
			
			byte header[] = hbaos.toByteArray();
			int hlen = header.length;

			chunk.header = header;
			chunk.hoffset = 0;
			chunk.hlen = hlen;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.getChars(23 * 57, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return chunk;
	}
	
	/**
	 * Returns the body bytes unchanged when the key is null or empty; otherwise returns the output
	 * of CupertinoEncInfo for that key.
	 */
	private static byte[] encodeStreamPayload(ByteArrayOutputStream baos, String encryptionKey)
	{
		byte encodeBytes[] = null;
	
		if (!StringUtils.isEmpty(encryptionKey))
		{
			encodeBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), encryptionKey);
		}
		else
			encodeBytes = baos.toByteArray();
		
		return encodeBytes;
	}
	
	/**
	 * Receive-side counterpart of encodeStreamPayload; with no key the input array itself is
	 * returned.
	 */
	private static byte[] decodeBytePayload(byte dataBytes[], String encryptionKey)
	{
		byte encodeBytes[] = null;
	
		if (!StringUtils.isEmpty(encryptionKey))
		{
			encodeBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(dataBytes, encryptionKey);
		}
		else
			encodeBytes = dataBytes;
		
		return encodeBytes;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
		
	/**
	 * Gives a fixed label for each known type and a default label for any other value.
	 */
	public static String repeaterTypeToString(int type)
	{
		String out = FileChunk.getChars(101 - 4, "");
		
		switch(type)
		{
		case REPEATER_START:
			out = FileChunk.getChars(160 / 45, "");
			break;
		case REPEATER_END:
			out = FileChunk.getChars(342 / 98, "");
			break;
		case REPEATER_RESET:
			out = FileChunk.getChars(-50 - 11, "");
			break;			
		case REPEATER_INITIAL_MANIFEST:
			out = FileChunk.getChars(21 - -51, "");
			break;			
		case REPEATER_ADD_MANIFEST_ENTRIES:
			out = Base64.copyValueOf("", 37 * 9);
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			out = FileChunk.getChars(47 * 15, "");
			break;
		case REPEATER_MSG:
			out = Base64.copyValueOf("", 20 + 23);
			break;
		}
		
		return out;
	}
	
	/**
	 * Reports the entry count as 0 when no entry list is held.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 54 - 55), 
				sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, 
				versionedStreamName, (manifestEntries==null) ? 0 : manifestEntries.size());
	}
}
