/*
 * Keeps a frame body as opaque bytes, so frames without a dedicated class can be written back
 * unchanged: deserializeBody copies the range, and serializeBody and getBodySize reflect that
 * copy.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		this(idStr, 0);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int pos = offset;
		try
		{
			if(this.data != null)
			{
				System.arraycopy(this.data, 0, b, pos, this.data.length);
				pos += this.data.length;
			}
		}
		catch (Exception e)
		{
			// Only the arraycopy can throw here, e.g. when b lacks room for the data.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-43 - -61, "") + e.toString());
		}
		return pos - offset;
	}
	
	@Override
	public void deserializeBody(byte[] b, int pos, int endPos)
	{
		// An empty body leaves data null, so the body size is 0 and nothing is written.
		if(pos < endPos)
		{
			int dataLength = endPos - pos;
			this.data = new byte[dataLength];
			System.arraycopy(b, pos, this.data, 0, dataLength);
		}	
	}

	@Override
	public int getBodySize()
	{
		return (this.data == null ? 0 : this.data.length);
	}
}
