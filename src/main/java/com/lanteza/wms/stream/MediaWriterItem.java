/*
 * Holds one writer definition built from a name and a class name; the other fields are filled
 * through setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media writer definition: the name (stream type or file extension) and the class that handles it.
 */
public class MediaWriterItem
{
	/**
	 * Read only by toString; lookups use the MediaWriterList map key.
	 */
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = "";
	/**
	 * Created with the item and never replaced. MediaWriterFactory does not pass it to the writer
	 * it builds.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaWriterItem[name:" + name + " class:" + baseClass + " description:" + description + " fileExtension:" + fileExtension + " properties:" + properties + "]";
	}
}
