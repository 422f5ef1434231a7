/*
 * Mutable holder for media caster network settings: a host/port configuration and a processor
 * count, which defaults to 2. Setters replace the values without checking them.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

public class MediaCasterSettings
{
	private int processorCount = 2;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return hostPortConfig;
	}

	public void setMediaCasterHostPortConfig(HostPortConfig hostPortConfig)
	{
		this.hostPortConfig = hostPortConfig;
	}

	public int getMediaCasterProcessorCount()
	{
		return processorCount;
	}

	public void setMediaCasterProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
}
