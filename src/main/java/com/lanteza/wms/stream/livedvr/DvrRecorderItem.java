/*
 * Definition of one DVR recorder: the name and class given at construction are fixed, while the
 * description and properties can change afterwards.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.WMSProperties;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	/**
	 * A fresh object for each item; getProperties returns this same instance, so entries are added
	 * by changing it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public DvrRecorderItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "DvrRecorderItem[name:" + name + " baseClass:" + baseClass + " properties:" + properties + "]";
	}
}
