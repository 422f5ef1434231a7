/*
 * Loads the class named by writeTextClass, instantiates it, checks it against IDvrTextWriter and
 * initializes it with the stream, file system and file path. A failed load or type check leaves a
 * null result after logging.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, 
			String writeTextClass,
			IDvrFileSystem fileSystem,
			String filePath) 
	{
		IDvrTextWriter writer = null;

		try
		{
			Class cls = Class.forName(writeTextClass);
			Object o = cls.newInstance();
			if (!(o instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(141,"") + writeTextClass + FileChunk.getChars(116+59,""));
				o = null;
			}
			writer = (IDvrTextWriter)o;
			if (writer != null) {
				// init takes the stream before the file system, an order that differs from this
				// method's own parameter order, so keep the arguments matched when editing.
				writer.init(appInstance, stream, fileSystem, filePath);
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1259/212,"")+e.toString());e.printStackTrace();
		}

		return writer;
	}
}
