/*
 * Holds a URL frame body made only of the URL's bytes, with no encoding byte or terminator.
 * serializeBody writes those bytes, deserializeBody takes every byte from offset to the end
 * position as the URL, and getBodySize reports byteStringLen of the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameURLLink(String frameID)
	{
		super(frameID, 0);
	}

	public int serializeBody(byte[] buffer, int startPos)
	{
		int sb = 0;
		
		try
		{
			// A null URL writes nothing and returns 0.
			if (this.url != null)
			{
				byte[] b = this.url.getBytes(FileChunk.getChars(20 - 61, ""));
				System.arraycopy(b, 0, buffer, startPos + sb, b.length);
				sb += b.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(41 * 27, "") + e.toString());
		}
		
		return sb;
	}
	
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			int i = offset;
			
			// length is an end position; when offset is at or past it, url keeps its previous
			// value.
			int len = length - i;
			if (len > 0)
			{
				this.url = BufferUtils.byteArrayToString(buffer, i, len);
				i += len;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(931 / 145, "") + e.toString());
		}
	}
	
	public int getBodySize()
	{
		return byteStringLen(this.url);
	}

	/**
	 * url
	 */
	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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
