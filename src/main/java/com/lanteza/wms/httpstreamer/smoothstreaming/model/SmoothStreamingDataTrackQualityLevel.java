/*
 * Describes one quality level of a data track. All values are kept as strings, and any further
 * attributes go in a name-to-value map.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A quality level of a data track: bitrate, codec private data, FourCC and further attributes.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	/**
	 * The getter returns this map itself, so callers add or change extra attributes through it. It
	 * starts empty and is never null.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String codecPrivateData, String fourCC)
	{
		this.bitrate = bitrate;
		this.codecPrivateData = codecPrivateData;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
