/*
 * Builds an IDvrFileSystem by reflection from a class name known only at run time, then
 * initializes it with the application instance, path and stream name. Any failure is logged and
 * ends in a null return, so callers must check for null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String writeThumbnailClass, String filePath, String streamName) 
	{
		IDvrFileSystem writer = null;

		try
		{
			// Class.forName throws for a null or unknown name; the catch below logs that and the
			// method returns null.
			Class cls = Class.forName(writeThumbnailClass);
			Object o = cls.newInstance();
			if (!(o instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",53*61)+ writeThumbnailClass + FileChunk.getChars(-66-33,""));
				o = null;
			}
			writer = (IDvrFileSystem)o;
			if (writer != null)
				writer.init(appInstance, filePath, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(614/102,"")+e.toString());e.printStackTrace();
		}

		return writer;
	}
}
