/*
 * Finds the reader definition for an extension, builds the reader by reflection, gives it its
 * definition and two property sets, and then announces it to the application instance. On any
 * failure it logs and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media reader that the VHost's MediaReaders list names for a stream type (file extension).
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaders, String ext)
	{
		IMediaReader mediaReader = null;
		// The key is lower-cased, so the list must store its keys in lower case. A null ext throws
		// NullPointerException before the try.
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (mediaReaderItem == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("MediaReaderFactory.getInstance: no media reader for: " + ext);
			return null;
		}

		try
		{
			Class<?> c = Class.forName(mediaReaderItem.getBaseClass());
			mediaReader = (IMediaReader) c.newInstance();
			// The definition is set before the properties, and the definition's properties are
			// applied before the instance's.
			mediaReader.setMediaReaderItem(mediaReaderItem);
			mediaReader.setProperties(mediaReaderItem.getProperties());
			mediaReader.setProperties(appInstance.getMediaReaderProperties());
			// Listeners are told only after the reader is fully set up. If this call throws, the
			// reader is discarded and null is returned.
			appInstance.notifyMediaReaderCreate(mediaReader);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance[" + mediaReaderItem.getBaseClass() + "]: " + e.toString());
			mediaReader = null;
		}
		return mediaReader;
	}
}
