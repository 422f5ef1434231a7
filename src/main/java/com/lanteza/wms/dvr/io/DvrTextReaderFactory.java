/*
 * Loads the text reader class named by readTextClass, creates it with its no-argument constructor
 * and initializes it with the stream, file system and prefix name. Each failure path is logged and
 * yields null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;

	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String readTextClass,
			IDvrFileSystem fileSystem, String prefixName, IMediaStream stream) 
	{
		IDvrTextReader writer = null;

		try
		{
			Class cls = Class.forName(readTextClass);
			// newInstance needs an accessible no-argument constructor; without one it throws, and
			// the catch logs the error before null is returned.
			Object o = cls.newInstance();
			if (!(o instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(4,"") + readTextClass + FileChunk.getChars(10+116,""));
				o = null;
			}
			writer = (IDvrTextReader)o;
			if (writer != null) {
				writer.init(appInstance, stream, fileSystem, prefixName);
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",123+67)+e.toString());e.printStackTrace();
		}

		return writer;
	}
}
