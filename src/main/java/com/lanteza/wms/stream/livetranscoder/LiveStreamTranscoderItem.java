/*
 * Definition holder: the name and class are fixed at construction, while the description and
 * properties can change later.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

/**
 * A live stream transcoder definition of the VHost: its name, description, class and properties.
 */
public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * getProperties hands out this same object, so a definition's properties are filled in place.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * LiveStreamTranscoderFactory loads this through Class.forName, so it must be a fully
	 * qualified class name.
	 */
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}
}
