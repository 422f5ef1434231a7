/*
 * Holds a comment-style frame body: one encoding byte, then a 3-byte language only when the id
 * equals TAG_COMM, then a zero-terminated description, then a value that runs to the end of the
 * body with no terminator. All three body methods test the id the same way, so the language bytes
 * are written, read and counted consistently.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Only stored and written as a byte; the string conversions in this class do not consult it.
	 */
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	/**
	 * Three zero bytes until a parsed frame fills them; written only for TAG_COMM.
	 */
	private byte[] language = new byte[3];
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		this(idStr, 0);
	}

	public ID3V2FrameComment()
	{
		this(FileChunk.getChars(905 / 181, ""), 0);
	}
	
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int pos = offset;
		try
		{
			// Only the low 8 bits of the code are kept.
			b[pos++] = (byte) (this.textEncoding & 0xff);
			if (TAG_COMM.equals(getIdStr()))
			{
				System.arraycopy(this.language, 0, b, pos, 3);
				pos += 3;
			}
			pos += serializeString(this.description, b, pos);
			
			// The value has no terminator; a null value writes nothing, which matches
			// byteStringLen(null) == 0.
			if(this.value != null)
			{
				byte[] valueBytes = this.value.getBytes(Base64.copyValueOf("", 25 - -45));
				System.arraycopy(valueBytes, 0, b, pos, valueBytes.length);
				pos += valueBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-48 - 25, "") + e.toString());
		}
		return pos - offset;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int endPos)
	{
		try
		{
			// The body needs at least 2 bytes; a shorter one leaves every field at its default.
			// For TAG_COMM, fewer than 3 language bytes makes arraycopy throw, and the exception
			// is logged below.
			if(pos+1 < endPos)
			{
				this.textEncoding = b[pos++] & 0xff;
				if (TAG_COMM.equals(getIdStr()))
				{
					System.arraycopy(b, pos, this.language, 0, 3);
					pos += 3;
				}
				String description = deserializeString(b, pos, endPos);
				if(description != null)
				{
					this.description = description;
					// Skips the description and its terminator: a description "ab" starting at pos
					// 4 puts the value at 7. The skip uses the character count.
					int valuePos = pos + (description.length() + 1);
					int valueLength = endPos - valuePos;
					if(valueLength > 0)
					{
						// Takes everything up to endPos, so a trailing zero byte, if present,
						// stays in the value.
						this.value = BufferUtils.byteArrayToString(b, valuePos, valueLength);
						valuePos += valueLength;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("",  15 * 57) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: TAG_COMM with description "x" and value "hi" in a one-byte charset gives 1 + 3
		// + 2 + 2 = 8.
		return 1 + (TAG_COMM.equals(getIdStr()) ? 3 : 0) + serializeStringLen(this.description) + byteStringLen(this.value);
	}

	public String getValue()
	{
		return this.value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return this.textEncoding;
	}

	public void setTextEncoding(int value)
	{
		this.textEncoding = value;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String value)
	{
		this.description = value;
	}
}
