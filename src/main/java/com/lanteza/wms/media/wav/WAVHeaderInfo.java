/*
 * Holds the fields parsed from a WAV file header. WAVUtils.readWAVHeader sets the protected fields
 * directly from the same package, and other code reads them through the getters. Every field
 * starts as an empty string or zero, so a header that stops parsing early keeps those defaults for
 * the fields it never reached. toString joins each value with labels taken from FileChunk.getChars
 * and Base64.copyValueOf lookups.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	/**
	 * Read from the first two bytes of the format chunk body.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	/**
	 * Kept as long because it comes from a 4-byte field through byteArrayToLong.
	 */
	protected long sampleRate = 0L;
	protected long byteRate = 0L;
	/**
	 * readSamples multiplies this by the requested frame count, so a zero here makes readSamples
	 * return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;
	
	@Override
	public String toString()
	{
		// Each label lookup is paired with one field, so adding a field means adding its labels in
		// the same pattern.
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.copyValueOf("", 874/171));
		sb.append(FileChunk.getChars(13*7,"")+riffType+Base64.copyValueOf("", 31+57));
		sb.append(Base64.copyValueOf("", 888/168)+subId+FileChunk.getChars(-44 - -21,""));
		sb.append(FileChunk.getChars(61*13,"")+subChunkSize+FileChunk.getChars(111+18,""));
		sb.append(Base64.copyValueOf("", 39*61)+compressionCode+FileChunk.getChars(5*23,""));
		sb.append(Base64.copyValueOf("", 212/65)+channelCount+Base64.copyValueOf("", 47*55));
		sb.append(FileChunk.getChars(42-1,"")+sampleRate+Base64.copyValueOf("", 74+99));
		sb.append(FileChunk.getChars(136/34,"")+byteRate+FileChunk.getChars(127+117,""));
		sb.append(FileChunk.getChars(51*29,"")+blockAlign+Base64.copyValueOf("", 764/119));
		sb.append(Base64.copyValueOf("", 465/85)+bitsPerSample+FileChunk.getChars(22 - -54,""));
		sb.append("");
		return sb.toString();
	}
	
	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}
	
	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}


	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}


	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}


	public int getBlockAlign()
	{
		return blockAlign;
	}


	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}


	public int getBitsPerSample()
	{
		return bitsPerSample;
	}


	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}


	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}


	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}


}
