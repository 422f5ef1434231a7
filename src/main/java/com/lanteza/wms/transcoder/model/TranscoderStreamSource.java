/*
 * Holds a stream's source settings: separate audio, video and data sections, a property set, and a
 * logStop flag. init passes the stream to each section in the order audio, video, data. The
 * getters return the held objects themselves.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	/**
	 * Read by TranscoderStreamSourceVideo.init through stream.getSource().getProperties().
	 */
	private WMSProperties properties = new WMSProperties();
    private boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		audio.init(stream);
		video.init(stream);
		data.init(stream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return Base64.copyValueOf("", 101 - 80);
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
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
