/*
 * Keeps the TranscoderStream given to init, readable by subclasses through the protected field,
 * and a logStop flag with its accessors.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the source settings of a transcoded stream.
 */
public class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	private boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
