/*
 * A definition starts with a 12000 connection timeout and a keepAliveTime of -1 until set, and
 * hands out its properties map directly. The id string keeps both separators whenever a packetizer
 * or repeater is present, so parsing can split from the end.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

/*
 * A media caster type of the VHost's list: its name, IMediaCaster class and stream type. The static
 * methods join a caster stream name with its live stream packetizer and repeater into one id string.
 */
public class MediaCasterItem
{
	public static final char IDSEPARATOR = '|';

	private String name = null;
	private String baseClass = null;
	private String streamType = null;
	private String description = null;
	private int connectionTimeout = 12000;
	private int keepAliveTime = -1;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name, String baseClass, String streamType)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// With neither part, the id is the bare name. Otherwise both separators appear, with empty
		// text for a missing part: ("live", null, "rep") gives "live||rep".
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;
		return name + IDSEPARATOR + (liveStreamPacketizer == null ? "" : liveStreamPacketizer) + IDSEPARATOR + (liveStreamRepeater == null ? "" : liveStreamRepeater);
	}

	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		// Searching from the end lets the name hold separators: "a|b|pk|rp" parses to name "a|b",
		// packetizer "pk" and repeater "rp".
		int repeaterIdx = idString.lastIndexOf(IDSEPARATOR);
		int packetizerIdx = repeaterIdx > 0 ? idString.lastIndexOf(IDSEPARATOR, repeaterIdx - 1) : -1;
		// With fewer than two separators, or one only at the start, the whole string is the name.
		// A bare name with two or more separators is split anyway, since nothing marks it as bare.
		if (packetizerIdx < 0)
		{
			streamId.setName(idString);
			return streamId;
		}
		String packetizer = idString.substring(packetizerIdx + 1, repeaterIdx);
		String repeater = idString.substring(repeaterIdx + 1);
		streamId.setName(idString.substring(0, packetizerIdx));
		// Empty parts turn back into null, so "live||rep" gives a null packetizer, undoing
		// getIdString.
		streamId.setLiveStreamPacketizer(packetizer.length() == 0 ? null : packetizer);
		streamId.setLiveStreamRepeater(repeater.length() == 0 ? null : repeater);
		return streamId;
	}

	public String idStringToName(String idString)
	{
		return parseIdString(idString).getName();
	}

	@Override
	public String toString()
	{
		return "MediaCasterItem[" + name + ": class:" + baseClass + " streamType:" + streamType + " connectionTimeout:" + connectionTimeout + " keepAliveTime:" + keepAliveTime + (description == null ? "" : " " + description) + "]";
	}
}
