/*
 * Builds a purge controller by reflection from a class name and binds it to the given stream store
 * through init before returning it. It returns null and logs the failure when the class cannot be
 * loaded or instantiated, or does not implement IDvrPurgeController.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
    private static final Class<DvrPurgeControllerFactory> loggerClass;
    
    public static IDvrPurgeController createInstance(final IDvrStreamStore streamStore, final String className)
    {
        IDvrPurgeController purgeController = null;
        try
        {
            Object reflectInstance = Class.forName(className).newInstance();
            // A wrong type is logged and set to null, so the cast below gives null and init is
            // skipped.
            if (!(reflectInstance instanceof IDvrPurgeController))
            {
                WMSLoggerFactory.getLogger(DvrPurgeControllerFactory.loggerClass).error(Base64.copyValueOf("", -8 - -20) + className + FileChunk.getChars(45 - -40, ""));
                reflectInstance = null;
            }
            purgeController = (IDvrPurgeController)reflectInstance;
            // If init throws, the exception is logged, but the controller is still returned
            // because it was assigned before init ran.
            if (purgeController != null)
            {
                purgeController.init(streamStore);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPurgeControllerFactory.loggerClass).error(Base64.copyValueOf("", 121 - 53) + e.toString());
            e.printStackTrace();
        }
        return purgeController;
    }
    
    static {
        loggerClass = DvrPurgeControllerFactory.class;
    }
}
