/*
 * Holds the fields of an AAC ADTS header or AudioSpecificConfig as plain mutable values. From them
 * it computes the number of PCM samples the frame carries.
 */
package com.lanteza.wms.media.aac;

/**
 * An AAC frame header (ADTS) or AudioSpecificConfig: profile, sample rate, channels and frame size.
 */
public class AACFrame
{
	private int profileObjectType = 0;
	/**
	 * The index and the sample rate it stands for are set separately, and nothing here keeps the
	 * two consistent. The channel index and channel count work the same way.
	 */
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	/**
	 * Holds the number of raw data blocks minus one, as it is read from the header.
	 */
	private int rdb = 0;
	private boolean errorBitsAbsent = false;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * Samples in the frame: 1024 for each raw data block (ADTS number_of_raw_data_blocks_in_frame + 1).
	 */
	public int getSampleCount()
	{
		// For example, rdb 0 gives 1024 samples and rdb 3 gives 4096.
		return (rdb + 1) * 1024;
	}
}
