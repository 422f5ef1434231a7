/*
 * Creates and caches WMSLogger objects by context key, and loads log4j settings from a properties
 * URL. initializeLogging moves keys that contain any of three marker strings into dynamic log
 * properties, stored on the vhost or the server, and configures log4j with the remaining keys.
 * Each initContextLogging overload later copies the matching dynamic entries, expands placeholders
 * with server home paths and vhost, application or instance names, and configures log4j again. The
 * static getLoggerObj overloads read the instance field directly, so getInstance must have run
 * before them; getLogger calls getInstance itself.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	
    private static WMSLoggerFactory instance = null;
    /**
     * Maps a logger key to its WMSLogger; it is only touched inside the synchronized instance
     * methods.
     */
    private Map loggers = new HashMap();

    public WMSLoggerFactory() {
    }

    /**
     * Returns the cached logger for this name, or creates one with WMSLogger.getLogger and stores
     * it, so repeated calls with one name share one object.
     */
    public synchronized WMSLogger getLoggerObj(String name) {
        WMSLogger logger = (WMSLogger) loggers.get(name);
        if (logger == null) {
        	logger = WMSLogger.getLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * The supplied Logger is used only when the name is not cached yet; for a cached name it is
     * ignored and the existing logger is returned.
     */
    public synchronized WMSLogger forceNewLoggerInstance(String name, Logger log) {
        WMSLogger logger = (WMSLogger) loggers.get(name);
        if (logger == null) {
            logger = new WMSLogger(name,log);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Creates the shared instance on first call; every later call returns that same object.
     */
    public static WMSLoggerFactory getInstance() {
        if (instance == null) {
            instance = new WMSLoggerFactory();
        }
        return instance;
    }

    /**
     * Both server home entries are always added; the vhost, application and instance entries are
     * added only for non-null arguments, so each context level supplies just its own names.
     */
    private static void addContextEntries(Map<String, String> expandedVars, IVHost vhost, IApplication app, IApplicationInstance appInstance) {
        expandedVars.put(FileChunk.getChars(54 + 49, ""), Bootstrap.getServerHome(1));
        expandedVars.put(Base64.copyValueOf("", 674 / 106), Bootstrap.getServerHome(2));
        
        if (vhost != null)
        {
        	expandedVars.put(Base64.copyValueOf("", 10 + 87), vhost.getName());
        	expandedVars.put(FileChunk.getChars(63 + 31, ""), vhost.getHomePath());
        }
        if (app != null)
        {
        	expandedVars.put(Base64.copyValueOf("", 49 - 29), app.getName());
        }
        if (appInstance != null)
        {
        	expandedVars.put(FileChunk.getChars(186 / 31, ""), appInstance.getName());
        }
    }
    
    /**
     * Puts one fixed entry into a fresh context property set; a copied dynamic entry with the same
     * key replaces it, because it is written later.
     */
    private static void setDefaultContext(Properties logProperties) {
    	logProperties.setProperty(Base64.copyValueOf("", 63 * 5), FileChunk.getChars(408 / 69, ""));
    }
    
    // Copies entries whose key contains propertyMatch (and none of skipMatches), expanding context variables
	private static void copyMatchingProperties(Properties outProperties, Properties srcProperties, Map<String, String> expandedVars, String propertyMatch, String skipMatches[])
	{
        // For each key, skip it if it contains any skip string, otherwise copy it when it contains
        // propertyMatch. For example, with skip strings {"a","b"} and key "x.b", the loop breaks
        // at i=1, and 1<2 skips the key.
        for (Iterator iterator = srcProperties.keySet().iterator(); iterator.hasNext();) 
        {
            String key = (String) iterator.next();
            String val = srcProperties.getProperty(key);
        	
			if (skipMatches.length > 0)
			{
				int i = 0;
				for(i=0;i<skipMatches.length;i++)
				{
					if (key.indexOf(skipMatches[i])>=0)
						break;
				}
				
				// i reaches skipMatches.length only when no skip string was found in the key.
				if (i<skipMatches.length)
					continue;
			}
        	
            if (key.indexOf(propertyMatch)>=0)
            {
	            // The key and the value are both expanded, so placeholders in appender or logger
	            // names become concrete context names.
	            key = SystemUtils.expandEnvironmentVariables(key,expandedVars);
	            val = SystemUtils.expandEnvironmentVariables(val,expandedVars);
	            
    			outProperties.put(key,val);
            }
        }
	}

    /**
     * Vhost-level setup: uses the vhost's dynamic properties, falls back to the server's, and does
     * nothing when neither exists or the set is empty.
     */
    public static void initContextLogging(IVHost vhost)
    {
        IServer server = Server.getInstance();

        if (server != null && vhost != null)
        {
        	Properties dynLogProps = vhost.getDynamicLogProperties();
        	if (dynLogProps == null)
        		dynLogProps = server.getDynamicLogProperties();

            if (dynLogProps != null && dynLogProps.size() > 0)
            {
	            // The loaded-check key is the vhost name; the application and instance overloads
	            // concatenate vhost, application and instance names with no separator.
	            if (!server.isDynamicLogContextLoaded(vhost.getName()))
	            {
	                Properties logProperties = new Properties();
	                setDefaultContext(logProperties);
	                
	                Map<String, String> expandedVars = new HashMap<String, String>();
	                addContextEntries(expandedVars, vhost, null, null);
	                
	                // Keys containing either of these strings are left out at this level.
	                String skipMatches[] =
	                {
	                	Base64.copyValueOf("", 45 * 49),
	                	Base64.copyValueOf("", 1369 / 222),
	                };
	                
	                String matchVal = FileChunk.getChars(1352 / 222, "");
	                copyMatchingProperties(logProperties, dynLogProps, expandedVars, matchVal, skipMatches);

	                // log4j's PropertyConfigurator applies these entries on top of the
	                // configuration already loaded.
	                if (logProperties.size() > 0)
	                	PropertyConfigurator.configure(logProperties);
	            }
            }
        }
    }

    /**
     * Application-level setup; app must not be null. Unlike the vhost overload, an empty dynamic
     * property set still goes ahead.
     */
    public static void initContextLogging(IApplication app)
    {
        IServer server = Server.getInstance();

        if (server != null)
        {
    		IVHost vhost = app.getVHost();
    		if (vhost != null)
    		{
            	Properties dynLogProps = vhost.getDynamicLogProperties();
            	if (dynLogProps == null)
            		dynLogProps = server.getDynamicLogProperties();

            	if (dynLogProps != null)
            	{
		            if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
		            {
		                Properties logProperties = new Properties();
		                setDefaultContext(logProperties);
		                
		                Map<String, String> expandedVars = new HashMap<String, String>();
		                addContextEntries(expandedVars, vhost, app, null);
		                
		                // Keys containing this one string are left out at this level.
		                String skipMatches[] =
		                {
		                	FileChunk.getChars(519 / 110, ""),
		                };
		                
		                String matchVal = Base64.copyValueOf("", 53 * 63);
		                copyMatchingProperties(logProperties, dynLogProps, expandedVars, matchVal, skipMatches);
		                
		                if (logProperties.size() > 0)
		                	PropertyConfigurator.configure(logProperties);
	                }
            	}
    		}
        }
    }

    /**
     * Instance-level setup; appInstance must not be null, and a null application or vhost ends the
     * call without configuring anything.
     */
    public static void initContextLogging(IApplicationInstance appInstance)
    {
        IServer server = Server.getInstance();

        if (server != null)
        {
    		IApplication app = appInstance.getApplication();
    		if (app != null)
    		{
    			IVHost vhost = app.getVHost();
        		if (vhost != null)
        		{
	            	Properties dynLogProps = vhost.getDynamicLogProperties();
	            	if (dynLogProps == null)
	            		dynLogProps = server.getDynamicLogProperties();

	            	if (dynLogProps != null)
	            	{
			            if (!server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appInstance.getName()))
			            {
			                Properties logProperties = new Properties();
			                setDefaultContext(logProperties);
			                
			                Map<String, String> expandedVars = new HashMap<String, String>();
			                addContextEntries(expandedVars, vhost, app, appInstance);
			                
			                // This array is empty, so copyMatchingProperties skips its skip-string
			                // loop and copies every key that contains matchVal.
			                String skipMatches[] =
			                {
			                };
			                
			                String matchVal = Base64.copyValueOf("", -8 + 62);
			                copyMatchingProperties(logProperties, dynLogProps, expandedVars, matchVal, skipMatches);
			                
			                if (logProperties.size() > 0)
			                	PropertyConfigurator.configure(logProperties);
		                }
	            	}
        		}
        	}        
        }
    }

    /**
     * Passes a null vhost, so any dynamic properties found are stored on the server.
     */
    public static WMSLogger initializeLogging(String configPath)
    {
        return initializeLogging(configPath,null);
    }

    public static WMSLogger initializeLogging(String configPath,IVHost vhost)
    {
        try
        {
	        System.out.println(Base64.copyValueOf("", 21 * 55) + configPath);
        	
	        String confPropKey = FileChunk.getChars(23 * 7, "");
	        String defaultPropVal = Base64.copyValueOf("", -17 - -63);
	
			Properties config = new Properties();
			// The default entry is set before loading, so a value for the same key in the file
			// replaces it.
			config.setProperty(confPropKey,defaultPropVal);

			try
			{
				// configPath must be a URL string; if opening or reading fails, a message is
				// printed and logging goes on with only the default entry.
				URL url = new URL(configPath);
				URLConnection urlConn = url.openConnection();
				BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
				config.load(bis);
				bis.close();
			}
			catch(Exception ex)
			{
				System.out.println(Base64.copyValueOf("", 21 + 13) + configPath);
			}
			
			// Names are copied to a separate set so that keys can be removed from config while the
			// loop runs.
			Set<String> keys = new HashSet<String>();
	        keys.addAll(config.stringPropertyNames());
	
	        // Keys with context placeholders are moved out for dynamic (per-context) logging
	        Properties dynLogProps = new Properties();
	        for (String key:keys)
	        {
	        	boolean bDelKey = true;
	        	// A key is moved to the dynamic set when it contains any of the three marker
	        	// strings.
	        	if (key.indexOf(Base64.copyValueOf("", 8 + 79))>=0 || key.indexOf(Base64.copyValueOf("", 325 / 74))>=0 || key.indexOf(FileChunk.getChars(23 * 15, ""))>=0)
	        	{
	        		dynLogProps.put(key, config.get(key));
	        	}
	        	else
	        		bDelKey = false;
	        	// bDelKey stays true only for moved keys, so each key lives in exactly one of the
	        	// two property sets.
	        	if (bDelKey)
	        		config.remove(key);
	        }
	        
	        // When no marker keys are found, dynamic properties stored earlier on the vhost or
	        // server are left unchanged.
	        if (dynLogProps.size() > 0)
	        {
	        	if (vhost != null)
	        		vhost.setDynamicLogProperties(dynLogProps);
	        	else
	        		Server.getInstance().setDynamicLogProperties(dynLogProps);
	        }

			// Only the keys that do not depend on a context reach this call.
			PropertyConfigurator.configure(config);
        }
        catch(Exception ex)
        {
	        System.out.println(FileChunk.getChars(108 - 6, "") + configPath + FileChunk.getChars(45 * 31, "") + ex.toString() );
        }
        // Runs even after a failure; the key comes from getLogger, which does not use the Class
        // argument.
        return WMSLoggerFactory.getLogger(Server.class);
    }

    
	/**
	 * log4j LoggerFactory callback: returns a new, uncached WMSLogger on every call, unlike
	 * getLoggerObj.
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new WMSLogger(name);
	}
	
    /**
     * Clears every MDC entry of the current thread; the null check covers a thread that has no MDC
     * map.
     */
    public static void resetMDC()
    {
        if (MDC.getContext() != null)
        	MDC.getContext().clear();
    }
    
   public static void removeGlobalLogValues()
    {
	   resetMDC();
    }

    public static void removeGlobalLogValue(String key)
    {
	   MDC.remove(key);
    }

    public static boolean isGlobalLogValueSet(String key)
    {
	   return MDC.get(key)!=null;
    }

    /**
     * A null value removes the key, so the MDC never holds a null for a key set through this
     * method.
     */
    public static void putGlobalLogValue(String key, Object value)
    {
    	if (value != null)
    		MDC.put(key, value);
    	else
    		MDC.remove(key);
    }

    public static Object getGlobalLogValue(String key)
    {
 	   return MDC.get(key);
     }

    /**
     * Uses a fixed default key when vhost is null; otherwise the vhost name, the same key that
     * initContextLogging checks.
     */
    public static WMSLogger getLoggerObj(IVHost vhost)
    {
        String loggerKey = Base64.copyValueOf("", 1430 / 241);
        if (vhost != null)
        	loggerKey = vhost.getName();
        return instance.getLoggerObj(loggerKey);
    }

    /**
     * Falls back to the default key when app or its vhost is null; otherwise vhost name plus
     * application name.
     */
    public static WMSLogger getLoggerObj(IApplication app)
    {
        String loggerKey = Base64.copyValueOf("", 38 + 45);
        if (app != null)
        {
        	IVHost vhost = app.getVHost();
        	if (vhost != null)
        		loggerKey = vhost.getName() + "" + app.getName();
        }
        return instance.getLoggerObj(loggerKey);
    }

    /**
     * Builds the vhost, application and instance name key only when all three are present;
     * otherwise it uses the default key.
     */
    public static WMSLogger getLoggerObj(IApplicationInstance appInstance)
    {
        String loggerKey = FileChunk.getChars(44 + 9, "");
        if (appInstance != null)
        {
        	IApplication app = appInstance.getApplication();
        	if (app != null)
        	{
	        	IVHost vhost = app.getVHost();
	        	if (vhost != null)
	        		loggerKey = vhost.getName() + "" + app.getName() + "" + appInstance.getName();
        	}
        }
        return instance.getLoggerObj(loggerKey);
    }

    /**
     * Worker threads of a vhost supply their own log context as the key; other threads, or a
     * thrown exception, keep the default key.
     */
    public static WMSLogger getLogger(Class clazz)
    {
    	WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
    	String loggerKey = Base64.copyValueOf("", 15 * 23);
    	try
    	{
    		Thread t = Thread.currentThread();
    		if (t instanceof VHostWorkerThread)
    			loggerKey = ((VHostWorkerThread)t).getLogContext();
    	
    	}
    	catch(Exception ex)
    	{
	        System.out.println(FileChunk.getChars(-41 - 60, "") + ex.toString());
    	}
        return loggerFactory.getLoggerObj(loggerKey);
    }
    
}
