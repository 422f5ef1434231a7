/*
 * Builds a recordings loader by reflection from a class name and initializes it with the stream
 * manager before returning it. It returns null and logs the failure when the class cannot be
 * loaded or instantiated, or does not implement IDvrRecordingsLoader.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
    private static final Class<DvrRecordingsLoaderFactory> loggerClass;
    
    public static IDvrRecordingsLoader createInstance(final IDvrStreamManager streamManager, final String className)
    {
        IDvrRecordingsLoader recordingsLoader = null;
        try
        {
            Object reflectInstance = Class.forName(className).newInstance();
            // A wrong type is logged and set to null, so the cast gives null and init is skipped.
            if (!(reflectInstance instanceof IDvrRecordingsLoader))
            {
                WMSLoggerFactory.getLogger(DvrRecordingsLoaderFactory.loggerClass).error(FileChunk.getChars(45 * 47, "") + className + Base64.copyValueOf("", 43 + 75));
                reflectInstance = null;
            }
            recordingsLoader = (IDvrRecordingsLoader)reflectInstance;
            // If init throws, the exception is caught below, and the loader is still returned
            // because it was assigned first.
            if (recordingsLoader != null)
            {
                recordingsLoader.init(streamManager);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrRecordingsLoaderFactory.loggerClass).error(FileChunk.getChars(-62 - -56, "") + e.toString());
            e.printStackTrace();
        }
        return recordingsLoader;
    }
    
    static {
        loggerClass = DvrRecordingsLoaderFactory.class;
    }
}
