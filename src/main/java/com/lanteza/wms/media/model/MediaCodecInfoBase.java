/*
 * Holds the shared part of a codec description: a media type (8 audio, 9 video), a codec id and
 * optional raw config bytes. It provides value comparison, hashing, deep copy and a binary form of
 * a version byte, type, codec id and a 3-byte length before the config. Subclasses extend each of
 * these by calling the base method first and continuing at the offset it returns.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	// serialize version
	protected int version = -1;
	/**
	 * 8 marks audio and 9 video, as isAudio and isVideo test; the value is -1 until set.
	 */
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * Shared by reference through getCodecConfig and setCodecConfig; only deepCopy makes a
	 * separate array.
	 */
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	public void deepCopy(MediaCodecInfoBase b)
	{
		type = b.type;
		codecId = b.codecId;
		// Reset first so that a null source leaves null rather than the previous array. version is
		// not copied.
		codecConfig = null;
		if (b.codecConfig != null)
		{
			codecConfig = new byte[b.codecConfig.length];
			System.arraycopy(b.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase b)
	{
		if (b == null)
			return false;

		if (type == b.type && codecId == b.codecId)
		{
			// Arrays.equals compares contents, and two null configs count as equal.
			if (Arrays.equals(codecConfig, b.codecConfig))
				return true;
		}
		return false;
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return (type == 8);
	}

	public boolean isVideo()
	{
		return (type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte, two 4-byte ints and a 3-byte config length, plus the config bytes; a
		// 10-byte config gives 22.
		return 1 + 4 + 4 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}

	public int serialize(byte[] data, int offset)
	{
		// Always writes version 2, whatever the version field holds; only deserialize sets that
		// field.
		data[offset++] = 2;
		BufferUtils.intToByteArray(type, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, data, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, data, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, data, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			// A null config is written as length 0, the same as an empty one.
			BufferUtils.intToByteArray(0, data, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] data, int offset, int size)
	{
		version = data[offset++];
		type = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		int codecConfigSize = BufferUtils.byteArrayToInt(data, offset, 3);
		offset += 3;
		// A zero length leaves codecConfig as it was, so deserializing into a reused object can
		// keep an earlier array.
		if (codecConfigSize > 0)
		{
			codecConfig = new byte[codecConfigSize];
			System.arraycopy(data, offset, codecConfig, 0, codecConfigSize);
			offset += codecConfigSize;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		return Base64.copyValueOf("", 229 / 40);
	}
}
