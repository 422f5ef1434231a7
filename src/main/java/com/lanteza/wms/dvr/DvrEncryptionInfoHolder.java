/*
 * Keeps an ordered list of encryption info entries and converts it to and from a binary record: a
 * version byte, an entry count, then each entry as a length-prefixed byte block. Entries are
 * encoded by their own serialize method and rebuilt through DvrEncryptionInfoFactory.
 * Serialization and deserialization failures are logged and swallowed rather than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private final static Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;
	
	/**
	 * Kept in insertion order. Duplicates of an encryption type are allowed, and lookups return
	 * the first match.
	 */
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Linear scan that returns the first entry whose type equals encryptionType, or null when none
	 * match or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if (encryptions != null && size() > 0)
		{
			for(IDvrEncryptionInfo encryption :encryptions)
			{
				if (encryption.getEncryptionType() == encryptionType)
					return encryption;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the list with a fresh copy, so later changes to the caller's list do not reach this
	 * holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encryptions.add(encrypt);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptions.addAll(encrypts);
	}
	
	/**
	 * Returns the live internal list, so changes made by the caller alter this holder.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}
	
	/**
	 * Example: two entries encoding to 10 and 20 bytes give 5 + (4+10) + (4+20) = 43. An empty
	 * list returns 0.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		
		if (CollectionUtils.size(encryptions) > 0)
		{
			size += 1 + 4; // version + size of
						
			for(IDvrEncryptionInfo encrypt :encryptions)
				size += 4 + encrypt.getSerializeSize(); // size of + data size
		}
		
		return size;
	}
	
	public void serialize(DataOutputStream dos)
	{	
		byte[] result = null;
		
		DataOutputStream tmpdos = null;
		try
		{
			tmpdos = dos;

			tmpdos.writeByte((byte)1); // version
			
			int sizeOf = CollectionUtils.size(encryptions);
			tmpdos.writeInt(sizeOf); // size of
		
			if (sizeOf > 0)
			{
				for(IDvrEncryptionInfo encrypt :encryptions)
				{
					// A null encoding is written as length 0, and deserialize skips it, so that
					// entry is lost on a round trip.
					result = encrypt.serialize();
					
					if (result != null)
					{
						tmpdos.writeInt(result.length); // size of
						tmpdos.write(result);
					}
					else
						tmpdos.writeInt(0); // size of
				}
			}
		}
		catch (Exception e)
		{
			// The stream may already hold a partial record when this is reached.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 1082 / 205) + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	/**
	 * Null or empty text, or text that decodes to no bytes, leaves the list unchanged.
	 */
	public void deserializeBase64(String base64Data)
	{
		try
		{
			if (StringUtils.isEmpty(base64Data))
				return;
		
			byte[] byteData = Base64.decode(base64Data);
			
			if (ArrayUtils.isEmpty(byteData))
				return;

			deserialize(byteData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 27 * 39) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] buffer)
	{
		deserialize(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * Decoded entries are appended to whatever the list already holds.
	 */
	public void deserialize(ByteBuffer buffer)
	{	
		try
		{
			// The version byte is read only to move past it, and its value is not checked.
			buffer.get(); // version
			int sizeOf = buffer.getInt();
			
			if (sizeOf > 0)
			{
				int size = 0;

				for(int i = 0; i <sizeOf; i++ )
				{	
					size = buffer.getInt();
					
					if (size > 0)
					{
						byte[] data = new byte[size];
						buffer.get(data, 0, data.length);
						IDvrEncryptionInfo encryption = DvrEncryptionInfoFactory.deserialize(data);
						// Entries the factory cannot rebuild come back null and are skipped.
						if (encryption != null)
							addEncryption(encryption);
					}
				}
			}
		}
		catch (Exception e)
		{
			// If the buffer runs out partway through, entries read before that point stay in the
			// list.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(974 / 163, "") + buffer.capacity() + "" + buffer.position() + Base64.copyValueOf("", 82 + 34) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(33 * 33, ""), 
				FileChunk.getChars(72 + 101, ""),
				CollectionUtils.size(encryptions),
				encryptions);
	}
}
