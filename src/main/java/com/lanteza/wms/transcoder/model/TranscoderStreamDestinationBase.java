package com.lanteza.wms.transcoder.model;

public class TranscoderStreamDestinationBase
{
	protected int codec = -1;
	protected int implementation = 0;
	protected int bitrate = 0;
	protected String bitrateStr = null; 
	protected int sampleRate = 0;
	protected TranscoderStreamDestination destination = null;
	protected int gpuid = -1;
	private boolean logStop = false;
	
	public TranscoderStreamDestinationBase()
	{
		
	}

	public void init(TranscoderStreamDestination destination)
	{
		
	}
	
	public boolean isPassTrough()
	{
		return codec == -1;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getImplementation()
	{
		return implementation;
	}
	
	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}
	
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}
	
	public int getGPUID()
	{
		return gpuid;
	}
	
	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	/**
	 * Returns true if the stop of this destination is to be logged.
	 * 
	 * @return true if the stop is to be logged.
	 */
	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Sets the logging of the stop of this destination.
	 * 
	 * @param logStop		Set to true to log the stop of this destination.
	 */
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
