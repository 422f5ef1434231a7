/*
 * Describes one depacketizer: its class name, an optional description shown by toString, the
 * properties the factory reads (WRAPPERS among them) and a slot for a built instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;

public class RTPDePacketizerItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();
	private IRTPDePacketizer instance = null;

	public RTPDePacketizerItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the item's own properties object, so changes made through it stay with the item.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	@Override
	public String toString()
	{
		return "RTPDePacketizerItem[" + name + ": " + className + (description == null ? "" : " (" + description + ")") + "]";
	}
}
