/*
 * Describes a video codec on top of the fields kept by MediaCodecInfoBase: coded and display size,
 * profile, level and frame rate. It also moves that description to and from a flat byte layout.
 * serialize and deserialize each run the base version first and then handle the same seven fields
 * in the same order, so the base bytes always lead. A change to any field must therefore be made
 * in getSerializeSize, serialize and deserialize together. deepCopy, equals and hashCode extend
 * their base versions with the same seven fields, and toString and toCodecsStr render the codec id
 * together with profile and level.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{

	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		this.type = 9;	// video
	}

	public void deepCopy(MediaCodecInfoVideo fromObj)
	{
		super.deepCopy(fromObj);
		this.videoWidth = fromObj.videoWidth;
		this.videoHeight = fromObj.videoHeight;
		this.displayWidth = fromObj.displayWidth;
		this.displayHeight = fromObj.displayHeight;
		this.videoProfile = fromObj.videoProfile;
		this.videoLevel = fromObj.videoLevel;
		this.frameRate = fromObj.frameRate;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is picked only when the argument's
	 * static type is MediaCodecInfoVideo; the frame rate is compared with ==.
	 */
	public boolean equals(MediaCodecInfoVideo obj)
	{
		return super.equals(obj) && this.videoWidth == obj.videoWidth && this.videoHeight == obj.videoHeight &&  this.displayWidth == obj.displayWidth && this.displayHeight == obj.displayHeight && 
			   this.videoProfile == obj.videoProfile && this.videoLevel == obj.videoLevel && this.frameRate == obj.frameRate;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.videoWidth;
		result = prime * result + this.videoHeight;
		result = prime * result + this.displayWidth;
		result = prime * result + this.displayHeight;
		result = prime * result + this.videoProfile;
		result = prime * result + this.videoLevel;
		// The double is hashed through its raw bit pattern, mixing the high 32 bits and then the
		// low 32 bits, so the result agrees with equals for ordinary values.
		long temp = Double.doubleToLongBits(this.frameRate);
		result = prime * result + (int)(temp >>> 32);
		result = prime * result + (int)temp;
		return result;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// Adds 32 bytes to the base size (six 4-byte ints plus an 8-byte double); this must match
		// exactly what serialize writes.
		return super.getSerializeSize() 
		+ 4		// videoWidth
		+ 4		// videoHeight
		+ 4		// displayWidth
		+ 4		// displayHeight
		+ 4		// videoProfile
		+ 4		// videoLevel
		+ 8; 	// frameRate
	}
	
	@Override
	public int serialize(byte[] data, int offset)
	{
		// The base writes first and returns the offset just past its bytes, where the video fields
		// begin.
		offset = super.serialize(data, offset);
		BufferUtils.intToByteArray(this.videoWidth, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoHeight, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayWidth, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayHeight, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoProfile, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoLevel, data, offset, 4);
		offset += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), data, offset, 8);
		offset += 8;
		return offset;
	}

	public byte[] serialize()
	{
		// The buffer is sized exactly by getSerializeSize, so serialize(data, 0) fills it with no
		// spare bytes.
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	@Override
	public int deserialize(byte[] data, int off, int size)
	{
		off = super.deserialize(data, off, size);
		this.videoWidth = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		this.videoHeight = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		this.displayWidth = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		this.displayHeight = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		this.videoProfile = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		this.videoLevel = BufferUtils.byteArrayToInt(data, off, 4);
		off += 4;
		
		// The frame rate is read only when the base-reported version is above 1 and off + 8 does
		// not pass size. Otherwise frameRate keeps its previous value and the returned offset ends
		// 24 bytes past the base fields.
		if (this.version > 1)
		{
			if (off + 8 <= size)
			{
				this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, off, 8));
				off += 8;
			}
		}
		
		return off;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// For codec id 7 the profile and level go through the H264Utils name lookups; for any
		// other id they are printed as plain numbers, followed by both sizes and the frame rate.
		return String.format(FileChunk.getChars(-25 - 39, ""),
				FLVUtils.videoCodecToString(this.codecId),
				this.codecId == 7?H264Utils.profileIDCToString(this.videoProfile):this.videoProfile+"",
				this.codecId == 7?H264Utils.levelIDCToString(this.videoLevel):this.videoLevel+"",
				this.videoWidth,this.videoHeight,this.displayWidth,this.displayHeight,
				this.frameRate);
	}

	@Override
	public String toCodecsStr()
	{
		// Codec ids with no case below keep this default string.
		String codecsStr = FileChunk.getChars(1138 / 208, "");
		
		switch (this.getCodecId())
		{
		case 2:
			codecsStr = Base64.copyValueOf("", 276 / 75);
			break;
		case 3:
			codecsStr = Base64.copyValueOf("", 19 * 35);
			break;
		case 4:
			codecsStr = FileChunk.getChars(84 + 4, "");
			break;
		case 5:
			codecsStr = Base64.copyValueOf("", -15 - 24);
			break;
		case 6:
			codecsStr = FileChunk.getChars(113 - 37, "");
			break;
		case 7:		// H.264
        {
        	int avcLevel = this.getVideoLevel();
        	int avcProfile = this.getVideoProfile();
        	// Profile and level are appended as decimal numbers with no separator, so profile 100
        	// and level 40 yield the prefix followed by "10040". If either is 0 or negative, a
        	// fixed string is used instead.
        	if (avcLevel > 0 && avcProfile > 0)
        		codecsStr = Base64.copyValueOf("", 93 + 125) + avcProfile + "" + avcLevel;
        	else
        		codecsStr = Base64.copyValueOf("", 51 * 51);
        	break;
        }
		case 8:
			codecsStr = FileChunk.getChars(108 - 9, "");
			break;
		case 9:
			codecsStr = Base64.copyValueOf("", 41 + 42);
			break;
		case 10:
			codecsStr = FileChunk.getChars(5 * 59, "");
			break;
		case 11:
			codecsStr = Base64.copyValueOf("", 37 - 8);
			break;
		}
		
		return codecsStr;
	}

}
