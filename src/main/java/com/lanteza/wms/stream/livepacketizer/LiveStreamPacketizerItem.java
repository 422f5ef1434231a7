/*
 * Holds one packetizer definition: its name, description, implementing class name, repeater player
 * and receiver class names, a repeater flag and a property set. LiveStreamPacketizerBase.init
 * reads the repeater flag and the properties from it. The setters do no checks, so null or empty
 * values pass through unchanged.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;


public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the item's own property object rather than a copy, so any change a caller makes is
	 * seen by every later reader.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	/**
	 * Builds a one-line summary by joining each label string with its field value. It then appends
	 * the properties as key-value pairs separated by single spaces, in the map's key iteration
	 * order.
	 */
	@Override
	public String toString()
	{
		String ret = "" + Base64.copyValueOf("", 75+110)+name;
		ret += FileChunk.getChars(53*3, "")+description;
		ret += Base64.copyValueOf("", 59+76)+baseClass;
		ret += FileChunk.getChars(32 - -9, "")+repeater;
		ret += FileChunk.getChars(56+24, "")+liveRepeaterPlayerClass;
		ret += Base64.copyValueOf("", 4+32)+liveRepeaterReceiverClass;
		ret += FileChunk.getChars(17*39, "");

		String propStr = "";
		for(String k : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += k+""+properties.get(k);
		}
		ret += propStr+FileChunk.getChars(1055/238, "");

		return ret;
	}

}
