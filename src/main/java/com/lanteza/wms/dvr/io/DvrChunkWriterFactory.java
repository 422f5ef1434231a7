/*
 * Builds a chunk writer from a class name by reflection and initializes it for a stream, file
 * system and path.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writeClass, IDvrFileSystem fileSystem, String filePath)
	{
		IDvrChunkWriter writer = null;
		try
		{
			// The class needs a public no-argument constructor.
			Object o = Class.forName(writeClass).newInstance();
			// A class of another type is logged and rejected with null.
			if (!(o instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkWriterFactory.createInstance: not an IDvrChunkWriter: " + writeClass);
				return null;
			}
			writer = (IDvrChunkWriter)o;
			writer.init(appInstance, stream, fileSystem, filePath);
		}
		catch (Exception e)
		{
			// A class that cannot be found or instantiated leaves writer null, and that null is
			// returned.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkWriterFactory.createInstance: " + e.toString());
		}
		return writer;
	}
}
