/*
 * Holds one reader definition built from a name and a class name; the other fields start with
 * defaults and are filled through setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * A media reader definition: the name (stream type or file extension) and the class that handles it.
 */
public class MediaReaderItem
{
	/**
	 * Read only by toString; lookups use the MediaReaderList map key, not this field.
	 */
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = "";
	/**
	 * Stays 1 unless setContentType changes it.
	 */
	private int contentType = 1;
	/**
	 * Created empty along with the item and never replaced. getProperties returns this same
	 * object, so changes made through it are seen by later callers, the factories included.
	 */
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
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

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "MediaReaderItem[name:" + name + " class:" + baseClass + " description:" + description + " fileExtension:" + fileExtension + " properties:" + properties + "]";
	}
}
