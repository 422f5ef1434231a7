/*
 * Holds a private frame body: a zero-terminated description followed by opaque data that runs to
 * the end of the body. There is no minimum length check; if no zero byte lies in the body, nothing
 * is set.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String description = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		this(Base64.copyValueOf("", 113 - 67), 0);
	}
	
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int pos = offset;
		try
		{
			pos += serializeString(this.description, b, pos);
			if(this.data != null)
			{
				System.arraycopy(this.data, 0, b, pos, this.data.length);
				pos += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 51 * 5) + e.toString());
		}
		return pos - offset;
	}

	@Override
	public void deserializeBody(byte[] b, int pos, int endPos)
	{
		try
		{
			String description = deserializeString(b, pos, endPos);
			if(description != null)
			{
				this.description = description;
				// The data begins just past the description's terminator, e.g. at pos + 4 for a
				// 3-character description.
				int dataPos = pos + (description.length() + 1);
				int dataLength = endPos - dataPos;
				if(dataLength > 0)
				{
					// The data is copied out of the parse buffer.
					this.data = new byte[dataLength];
					System.arraycopy(b, dataPos, this.data, 0, dataLength);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("",  33 * 7) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Example: description "ab" and 5 data bytes give 3 + 5 = 8; a null description still
		// counts its lone terminator.
		return serializeStringLen(this.description) + (this.data == null ? 0 : this.data.length);
	}
}
