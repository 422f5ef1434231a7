/*
 * Looks up the reader definition for an extension, builds its class by reflection and applies two
 * property sets. It returns null when any step fails, so callers must check the result.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media list reader that the VHost's MediaReaders list names for a media list type (file extension).
 */
public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String ext)
	{
		IMediaListReader mediaListReader = null;
		// The extension is lower-cased, so "LST" finds an entry only if the list stores it as
		// "lst". A null ext throws NullPointerException here, outside the try.
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (mediaReaderItem == null)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).warn("MediaListReaderFactory.getInstance: no media list reader for: " + ext);
			return null;
		}

		try
		{
			// The class needs a public no-argument constructor. A missing class, a failed
			// construction or a class that is not an IMediaListReader all end in the catch.
			mediaListReader = (IMediaListReader) Class.forName(mediaReaderItem.getBaseClass()).newInstance();
			mediaListReader.setProperties(mediaReaderItem.getProperties());
			// The instance's properties are applied after the definition's own.
			mediaListReader.setProperties(appInstance.getMediaReaderProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListReaderFactory.class).error("MediaListReaderFactory.getInstance[" + mediaReaderItem.getBaseClass() + "]: " + e.toString());
			mediaListReader = null;
		}
		return mediaListReader;
	}
}
