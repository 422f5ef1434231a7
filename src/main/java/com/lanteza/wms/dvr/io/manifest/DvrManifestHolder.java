/*
 * Wraps a WMSProperties together with the manifest's file name, storing booleans and ints and
 * reading them back with caller defaults.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The settings of a stored DVR stream as its main manifest file holds them.
 */
public class DvrManifestHolder
{
	private String fileName = null;
	/**
	 * Created per holder, so setters and getters never see a null property set.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The file name is fixed at construction.
	 */
	public DvrManifestHolder(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setProperty(String name, boolean value)
	{
		properties.setProperty(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.setProperty(name, Integer.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}
}
