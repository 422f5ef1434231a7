/*
 * Mirrors each application instance's lifecycle into the admin layer. On creation it registers the
 * instance, its properties, its connection and IO performance counters and its media caster stream
 * manager as components in the default commons-modeler Registry, and then creates one admin
 * listener of each of five kinds and attaches them to the instance. On destruction it unregisters
 * the same number of component names and detaches those listeners. The five maps, keyed by
 * instance, are the only mutable shared state, and they are read and written only under a lock on
 * this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	/**
	 * The agent, vhost and application are passed to every admin listener built in
	 * onApplicationInstanceCreate, and the vhost and application names also head every Registry
	 * name.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;

	/**
	 * There is one map per listener kind, holding at most one listener per instance; a second
	 * create for the same instance replaces the map entry, so destroy then removes only the newest
	 * listener.
	 */
	@SuppressWarnings("rawtypes")
	private Map clientListeners = new HashMap();
	@SuppressWarnings("rawtypes")
	private Map mediaStreamListeners = new HashMap();
	@SuppressWarnings("rawtypes")
	private Map sharedObjectListeners = new HashMap();
	@SuppressWarnings("rawtypes")
	private Map moduleListeners = new HashMap();
	@SuppressWarnings("rawtypes")
	private Map mediaCasterListeners = new HashMap();
	
	/**
	 * This flag gates only the Registry calls, since listeners are attached either way. It is
	 * fixed at construction, so later changes to the server's admin object list do not affect this
	 * object.
	 */
	private boolean adminObjectsEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		
		// The flag is true when the list contains the lowercased FileChunk.getChars value;
		// List.contains compares with equals, so only a list entry already in lower case can
		// match.
		List<String> adminObjectsList = Server.getInstance().getAdminInterfaceObjectList();
		adminObjectsEnabled = adminObjectsList.contains(FileChunk.getChars(499 / 91, "").toLowerCase());
	}

    /**
     * Builds the Registry name prefix from fixed pieces, the vhost name, the application name and
     * the URL-encoded instance name; only the instance name is encoded. Create and destroy rebuild
     * it for every component, so it must depend only on these names.
     */
    private final String buildInstanceName(IApplicationInstance appInstance)
    {
    	return Base64.copyValueOf("", 21 * 15) +
	    	vhost.getName() + "" +
	    	Base64.copyValueOf("", -50 - 15) +
	    	application.getName() + "" +
	    	Base64.copyValueOf("", 59 * 61) +
	    	URLUtils.encodeValue(appInstance.getName());
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
    	try
         {
    		// Each component is named with the prefix plus its own suffix and typed with its
    		// runtime class name. Counters go in as the aggregate followed by indexes 0, 1, 2, 4,
    		// 3. If any call throws, the catch skips the remaining registrations and all listener
    		// setup.
    		if (adminObjectsEnabled)
    		{
    			Registry.getRegistry(null, null).registerComponent(appInstance, buildInstanceName(appInstance) + FileChunk.getChars(52 - -38, ""), appInstance.getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildInstanceName(appInstance) + FileChunk.getChars(-52 - 42, ""), appInstance.getProperties().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildInstanceName(appInstance) + Base64.copyValueOf("", 1553 / 230), appInstance.getConnectionCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildInstanceName(appInstance) + FileChunk.getChars(455 / 90, ""), appInstance.getConnectionCounter(0).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildInstanceName(appInstance) + FileChunk.getChars(1 - -52, ""), appInstance.getConnectionCounter(1).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildInstanceName(appInstance) + FileChunk.getChars(16 + 21, ""), appInstance.getConnectionCounter(2).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildInstanceName(appInstance) + FileChunk.getChars(1178 / 254, ""), appInstance.getConnectionCounter(4).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildInstanceName(appInstance) + Base64.copyValueOf("", 53 + 117), appInstance.getConnectionCounter(3).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildInstanceName(appInstance) + Base64.copyValueOf("", 810 / 154), appInstance.getIOPerformanceCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildInstanceName(appInstance) + Base64.copyValueOf("", 32 - 11), appInstance.getIOPerformanceCounter(0).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildInstanceName(appInstance) + Base64.copyValueOf("", 7 + 123), appInstance.getIOPerformanceCounter(1).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildInstanceName(appInstance) + Base64.copyValueOf("", 13 * 31), appInstance.getIOPerformanceCounter(2).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildInstanceName(appInstance) + FileChunk.getChars(648 / 107, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildInstanceName(appInstance) + Base64.copyValueOf("", 29 * 39), appInstance.getIOPerformanceCounter(3).getClass().getName());
 				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildInstanceName(appInstance) + FileChunk.getChars(61 * 9, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
    			
    		}

    		// Because all five puts happen inside one lock, the removal block in
    		// onApplicationInstanceDestroy sees either none or all of this instance's entries.
    		synchronized (this)
            {
    			AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
    			clientListeners.put(appInstance, clientListener);
    			appInstance.addClientListener(clientListener);

    			AdminMediaStreamListener streamListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
    			mediaStreamListeners.put(appInstance, streamListener);
    			appInstance.addMediaStreamListener(streamListener);

    			AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
    			sharedObjectListeners.put(appInstance, sharedObjectListener);
    			// The same shared object listener is added once with the flag false and once with
    			// true, and destroy removes it with both flags.
    			appInstance.addSharedObjectListener(sharedObjectListener, false);
    			appInstance.addSharedObjectListener(sharedObjectListener, true);

    			AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, appInstance);
    			moduleListeners.put(appInstance, moduleListener);
    			appInstance.addModuleListener(moduleListener);

    			AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
    			mediaCasterListeners.put(appInstance, mediaCasterListener);
    			appInstance.addMediaCasterListener(mediaCasterListener);
            }
        }
        catch (Exception e)
        {
        	// Errors are logged with a fixed prefix and the exception text and are not rethrown to
        	// the caller.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.copyValueOf("", 59 * 53)+e.toString());
        }
	}

	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
    	try
         {
    		// Fifteen names are unregistered, matching the fifteen registrations in count. A throw
    		// here skips the listener cleanup below, leaving the map entries and attached
    		// listeners in place.
    		if (adminObjectsEnabled)
    		{
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(39 + 124, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(17 * 53, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(-39 - 4, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(59 * 27, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 9 * 7));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 936 / 152));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 901 / 188));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 63 * 11));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 11 * 5));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(113 + 28, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 7 * 5));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + Base64.copyValueOf("", 282 / 71));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(17 * 43, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(25 - -23, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildInstanceName(appInstance) + FileChunk.getChars(32 - 41, ""));
    		}
    		
    		AdminClientListener clientListener = null;
    		AdminMediaStreamListener streamListener = null;
    		AdminSharedObjectListener sharedObjectListener = null;
    		AdminModuleListener moduleListener = null;
    		AdminMediaCasterListener mediaCasterListener = null;
    		// Listeners are taken out of the maps under the lock, and the instance's remove calls
    		// run afterwards without holding it.
    		synchronized (this)
            {
    			clientListener = (AdminClientListener)clientListeners.remove(appInstance);
    			streamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
    			sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
    			moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
    			mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
            }

    		// A missing entry, for an instance never seen by create or already destroyed, leaves
    		// the variable null, and its remove call is skipped.
    		if (clientListener != null)
    			appInstance.removeClientListener(clientListener);

    		if (streamListener != null)
    			appInstance.removeMediaStreamListener(streamListener);

    		if (moduleListener != null)
    			appInstance.removeModuleListener(moduleListener);

    		if (mediaCasterListener != null)
    			appInstance.removeMediaCasterListener(mediaCasterListener);

    		// Both flags are removed to match the two add calls in onApplicationInstanceCreate.
    		if (sharedObjectListener != null)
    		{
    			appInstance.removeSharedObjectListener(sharedObjectListener, false);
    			appInstance.removeSharedObjectListener(sharedObjectListener, true);
    		}
        }
        catch (Exception e)
        {
        	// Logged with a fixed prefix and not rethrown, like the create path.
        	WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.copyValueOf("", 15 - -10)+e.toString());
        }
	}
	
}
