/*
 * Adds audio details (sample frequency, channels, samples per frame and object type) to the base
 * type, codec id and config bytes. Comparison, hashing, copying and binary serialization each
 * handle the base fields first through super, then the four audio ints. serialize and deserialize
 * must therefore keep the same field order. toString and toCodecsStr turn the codec id and object
 * type into text, using AAC object-type names for codec ids 10 and 2.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// 8 is the type value that isAudio tests for in the base class.
		type = 8;
	}

	public boolean equals(MediaCodecInfoAudio b)
	{
		// Equal only when the base fields match and all four audio ints match; a null argument
		// fails the base check.
		if (super.equals(b))
		{
			if (audioSampleFrequency == b.audioSampleFrequency && audioChannels == b.audioChannels && audioSamplesPerFrame == b.audioSamplesPerFrame && audioObjectType == b.audioObjectType)
				return true;
		}
		return false;
	}

	public int hashCode()
	{
		// Starts from the base hash and folds in the same four fields that equals compares, so
		// equal objects hash alike.
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio b)
	{
		// The base copy duplicates the config array; the audio fields are plain ints.
		super.deepCopy(b);
		audioSampleFrequency = b.audioSampleFrequency;
		audioChannels = b.audioChannels;
		audioSamplesPerFrame = b.audioSamplesPerFrame;
		audioObjectType = b.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// Adds four 4-byte ints to the base header and config, so a 10-byte config gives 22 + 16 =
		// 38 bytes.
		return super.getSerializeSize() + 16;
	}

	public int serialize(byte[] data, int offset)
	{
		// The base writes its header and config first and returns the offset just past them, where
		// the audio ints begin. The returned offset is just past the last int.
		offset = super.serialize(data, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, data, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, data, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		int size = getSerializeSize();
		byte[] data = new byte[size];
		// The buffer is sized by getSerializeSize, so it exactly fits the base header, the config
		// and the four ints.
		serialize(data, 0);
		return data;
	}

	public int deserialize(byte[] data, int offset, int size)
	{
		offset = super.deserialize(data, offset, size);
		audioSampleFrequency = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		return offset;
	}

	public String toString()
	{
		// Codec ids 10 and 2 show the object type as an AAC profile name; other ids show the raw
		// number.
		String audioObjectTypeStr = (codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : (audioObjectType + "");

		return (String.format(Base64.copyValueOf("", -48 - 42), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, audioObjectTypeStr));
	}

	public String toCodecsStr()
	{
		// This default is kept for codec ids with no case, such as 12 to 14 or anything above 15.
		String codecStr = Base64.copyValueOf("", 13 - 39);
		switch (getCodecId())
		{
			case 0:
				codecStr = Base64.copyValueOf("", 96 + 102);
				break;
			case 1:
				codecStr = FileChunk.getChars(406 / 85, "");
				break;
			case 2:
				codecStr = FileChunk.getChars(30 - -57, "") + getAudioObjectType();
				break;
			case 3:
				codecStr = Base64.copyValueOf("", 16 - 20);
				break;
			case 4:
				codecStr = Base64.copyValueOf("", 41 * 9);
				break;
			case 5:
				codecStr = FileChunk.getChars(30 - 16, "");
				break;
			case 6:
				codecStr = FileChunk.getChars(1059 / 189, "");
				break;
			case 7:
				codecStr = FileChunk.getChars(38 - 5, "");
				break;
			case 8:
				codecStr = Base64.copyValueOf("", 127 + 111);
				break;
			case 9:
				codecStr = Base64.copyValueOf("", 116 + 115);
				break;
			case 10:
				// An object type of 0 or below gets a fixed string with no number appended.
				if (getAudioObjectType() > 0)
					codecStr = FileChunk.getChars(113 + 118, "") + getAudioObjectType();
				else
					codecStr = FileChunk.getChars(-13 - 58, "");
				break;
			case 11:
				codecStr = Base64.copyValueOf("", 58 + 110);
				break;
			case 15:
				codecStr = Base64.copyValueOf("", 922 / 136) + getAudioObjectType();
				break;
		}

		return (codecStr);
	}

}
