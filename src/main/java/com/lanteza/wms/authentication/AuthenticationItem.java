/*
 * Name and class name are fixed by the constructor. The description is null until it is set. The
 * properties start empty and are filled through the object that getProperties returns.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * An authentication method of the vhost's authentication settings: its name, the class that does it, and its properties.
 */
public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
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
		// Returns the live object, not a copy.
		return properties;
	}
}
