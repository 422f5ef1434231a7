/*
 * Creates the manifest persister named by writeManifestClass through reflection, then calls init
 * with the file system and stream store before returning it. It returns null when the class cannot
 * be loaded or instantiated, or does not implement IDvrManifestPersister.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, 
														String writeManifestClass,
														IDvrFileSystem fileSystem,
														IDvrStreamStore streamStore) 
	{
		IDvrManifestPersister writer = null;

		try
		{
			Class cls = Class.forName(writeManifestClass);
			Object o = cls.newInstance();
			if (!(o instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(59-24,"") + writeManifestClass + FileChunk.getChars(112-11,""));
				// Setting o to null lets the cast below yield null instead of throwing
				// ClassCastException, so init is skipped and null is returned.
				o = null;
			}
			writer = (IDvrManifestPersister)o;
			if (writer != null) {
				writer.init(appInstance, fileSystem, streamStore);
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("",25 - -8)+e.toString());e.printStackTrace();
		}

		return writer;
	}
}
