/*
 * Holds a linked-information frame body: a 4-byte frame identifier, a zero-terminated string
 * exposed both as the description and as the URL, and then raw data filling the rest of the body.
 * getBodySize, serializeBody and deserializeBody all follow this layout, so the size written by
 * serialize matches the bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * Held as a long, but only 4 bytes of it go into the body.
	 */
	private long frameIdentifier = 0x00000000;
	private String description = null;
	private byte[] data = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		this(FileChunk.getChars(84 + 56, ""), 0);
	}
	
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int pos = offset;
		try
		{
			BufferUtils.longToByteArray(this.frameIdentifier, b, pos, 4);
			pos += 4;
			
			pos += serializeString(this.description, b, pos);
			
			if(this.data != null)
			{
				System.arraycopy(this.data, 0, b, pos, this.data.length);
				pos += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(1051 / 163, "") + e.toString());
		}
		return pos - offset;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int endPos)
	{
		try
		{
			// Needs more than 4 bytes, i.e. at least one after the identifier; otherwise the
			// fields stay as they were.
			if(pos+4 < endPos)
			{
				this.frameIdentifier = BufferUtils.byteArrayToLong(b, pos, 4);
				pos += 4;
				
				String description = deserializeString(b, pos, endPos);
				if(description != null)
				{
					this.description = description;
					// The data starts after the string and its terminator: for "u" after the
					// identifier at 4, the data starts at 6.
					int dataPos = pos + (description.length() + 1);
					int dataLength = endPos - dataPos;
					if(dataLength > 0)
					{
						// The bytes are copied, so the frame does not keep a reference to the
						// source buffer.
						this.data = new byte[dataLength];
						System.arraycopy(b, dataPos, this.data, 0, dataLength);
						dataPos += dataLength;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 65 - 7) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: description "u" and 3 data bytes give 4 + 2 + 3 = 9.
		return 4 + serializeStringLen(this.description) + (this.data == null ? 0 : this.data.length);
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String value)
	{
		this.description = value;
	}

	public long getFrameIdentifier()
	{
		return this.frameIdentifier;
	}

	public void setFrameIdentifier(long value)
	{
		this.frameIdentifier = value;
	}

	
	/**
	 * Reads and writes the same field as getDescription/setDescription, so changing one changes
	 * the other.
	 */
	public String getURL()
	{
		return this.description;
	}

	public void setURL(String value)
	{
		this.description = value;
	}
	
	/**
	 * Returns the stored array itself; setData likewise stores the given reference.
	 */
	public byte[] getData()
	{
		return this.data;
	}

	public void setData(byte[] value)
	{
		this.data = value;
	}
}
