/*
 * Finds the writer definition for an extension and builds the writer by reflection. It logs and
 * returns null when there is no definition or construction fails.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media writer that the VHost's MediaWriters list names for a stream type (file extension).
 */
public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String ext, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		// Lower-cased like the reader lookups; a null ext throws NullPointerException before the
		// try.
		MediaWriterItem mediaWriterItem = mediaWriters.getMediaWriterDef(ext.toLowerCase());
		if (mediaWriterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).warn("MediaWriterFactory.getInstance: no media writer for: " + ext);
			return null;
		}

		try
		{
			Class<?> c = Class.forName(mediaWriterItem.getBaseClass());
			mediaWriter = (IMediaWriter) c.newInstance();
			// Unlike readers, no properties are applied and no create notification is sent. The
			// writer gets its definition first and its parent stream second.
			mediaWriter.setMediaWriterItem(mediaWriterItem);
			mediaWriter.setParent(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("MediaWriterFactory.getInstance[" + mediaWriterItem.getBaseClass() + "]: " + e.toString());
			mediaWriter = null;
		}
		return mediaWriter;
	}
}
