/*
 * Holds a frame body of three values, a buffer size, a one-byte flag and an offset, and converts
 * it to and from a fixed 8-byte layout: 3 bytes of size, 1 flag byte, then 4 bytes of offset.
 * serializeBody writes the fields at startPos and returns the count written. deserializeBody reads
 * them back in the same order, and getBodySize reports the fixed total so a caller can size the
 * buffer first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000; ///< buffer size value
	private byte embeddedFlag = 0; ///< embedded info flag
	private long offsetToNextTag = 0; ///< offset to next tag

	public ID3V2FrameRecommendedBufferSize(String frameID, int flags)
	{
		super(frameID, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.copyValueOf("", 32 - 26),0);
	}

	/**
	 * Returns the bytes written, 8 on success; if a write throws, the error is logged and only the
	 * fields completed before it are counted.
	 */
	public int serializeBody(byte[] buffer, int startPos)
	{
		int sb = 0;
		
		try
		{
			BufferUtils.intToByteArray(this.bufferSize, buffer, startPos + sb, 3);
			sb += 3;
	
			buffer[startPos + sb] = (byte) (this.embeddedFlag & 0xFF);
			sb++;
			
			BufferUtils.longToByteArray(this.offsetToNextTag, buffer, startPos + sb, 4);
			sb += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", -32 - -50) + e.toString());
		}
		
		return sb;
	}
	
	/**
	 * length is an end position in buffer, not a count from offset; each field is read only if the
	 * one before it was, so a short body leaves the later fields at their previous values.
	 */
	public void deserializeBody(byte[] buffer, int offset, int length)
	{
		try
		{
			int i = offset;
	
			if (i + 3 < length)
			{
				this.bufferSize = BufferUtils.byteArrayToInt(buffer, i, 3);
				i += 3;
		
				if (i + 1 < length)
				{
					this.embeddedFlag = (byte) (buffer[i] & 0xFF);
					i++;
		
					if (i + 4 <= length)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(buffer, i, 4);
						i += 4;
					}	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(433 / 73, "") + e.toString());
		}
	}
	
	/**
	 * Fixed 3 + 1 + 4, the same layout serializeBody writes.
	 */
	public int getBodySize()
	{
		return 8;
	}

	/**
	 * buffer size value
	 */
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * embedded info flag
	 */
	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	/**
	 * offset to next tag
	 */
	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}

}
