/*
 * Creates a playlist request delegate by reflection from a class name. It returns null instead of
 * throwing when the class cannot be loaded or instantiated, or is not a
 * DvrBasePlaylistRequestDelegate, and logs each of these failures.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
    private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass;
    
    /**
     * The class needs an accessible no-argument constructor for newInstance. Any exception is
     * caught and logged, so callers must check for null.
     */
    public static DvrBasePlaylistRequestDelegate createInstance(final String className)
    {
        DvrBasePlaylistRequestDelegate requestDelegate = null;
        try
        {
            Object reflectInstance = Class.forName(className).newInstance();
            // A wrong type is logged and the reference is set to null, so the cast below yields
            // null instead of throwing ClassCastException.
            if (!(reflectInstance instanceof DvrBasePlaylistRequestDelegate))
            {
                WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.loggerClass).error(FileChunk.getChars(55 - 11, "") + className + Base64.copyValueOf("", 601 / 123));
                reflectInstance = null;
            }
            requestDelegate = (DvrBasePlaylistRequestDelegate)reflectInstance;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPlaylistRequestDelegateFactory.loggerClass).error(Base64.copyValueOf("", 379 / 88) + e.toString());
            e.printStackTrace();
        }
        return requestDelegate;
    }
    
    static
    {
        loggerClass = DvrPlaylistRequestDelegateFactory.class;
    }
}
