/*
 * An unchangeable pair of a vhost's name and its configuration directory.
 */
package com.lanteza.wms.vhost;

public class VHostItem
{
	private String name = null;
	private String configDir = null;

	public VHostItem(String name, String configDir)
	{
		this.name = name;
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public String getConfigDir()
	{
		return configDir;
	}
}
