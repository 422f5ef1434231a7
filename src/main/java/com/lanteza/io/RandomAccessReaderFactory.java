/*
 * Builds a reader by reflection from a class name and initializes it with the given stream and
 * path parts.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			// The class needs a public no-argument constructor and must implement
			// IRandomAccessReader; any failure here or in init is logged and gives null, so
			// callers must check the result.
			reader = (IRandomAccessReader)Class.forName(className).newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
			reader = null;
		}
		return reader;
	}
}
