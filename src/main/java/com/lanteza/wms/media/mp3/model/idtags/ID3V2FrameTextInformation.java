/*
 * Holds a text frame body: one encoding byte, then the text's bytes, then a zero byte when
 * addTrailingZero is set. getBodySize counts the same parts serializeBody writes, using
 * byteStringLen for the text. deserializeBody reads the encoding byte, then takes every remaining
 * byte up to the end position as text and passes it through trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Also counted by getBodySize, so the size and the bytes written stay in step.
	 */
	protected boolean addTrailingZero = false;		// write a terminating 0 after the text
	
	public ID3V2FrameTextInformation(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameTextInformation(String frameID)
	{
		super(frameID, 0);
	}

	public int serializeBody(byte[] buffer, int startPos)
	{
		int sb = 0;
		
		try
		{
			buffer[startPos + sb] = (byte) (this.textEncoding & 0xff);
			sb++;

			if (this.value != null)
			{
				// If the named charset is not supported, getBytes throws, and the catch below logs
				// it with only the encoding byte counted.
				byte[] b = this.value.getBytes(FileChunk.getChars(78 + 29, ""));
				System.arraycopy(b, 0, buffer, startPos + sb, b.length);
				sb += b.length;
			}
			
			if (addTrailingZero)
			{
				buffer[startPos + sb] = 0;
				sb++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(55 - 10, "") + e.toString());
		}
		
		return sb;
	}
	
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			int i = offset;
	
			if (i + 1 < length)
			{
				this.textEncoding = buffer[i] & 0xFF;
				i++;
		
				// Text runs from just after the encoding byte to the end position; e.g. offset 10
				// and length 20 give the encoding at 10 and 9 text bytes from 11.
				int len = length - i;
				if (len > 0)
				{
					this.value = BufferUtils.byteArrayToString(buffer, i, len);
					i += len;
					
					this.value = (trimTrailingZero(this.value));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("",63 * 31) + e.toString());
		}
	}
	
	/**
	 * A null value adds no text bytes to what serializeBody writes, so the size must come from the
	 * same byteStringLen rule.
	 */
	public int getBodySize()
	{
		return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0);
	}

	/**
	 * text content
	 */
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * text encoding
	 */
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}


}
