/*
 * Mirrors each application's lifecycle into the admin layer, one level above the instance
 * listener. On creation it registers the application, its properties and its connection and IO
 * performance counters in the default commons-modeler Registry. It then builds an
 * AdminApplicationInstanceListener for the application and attaches it, so that instance create
 * and destroy events reach that listener. On destruction it unregisters the same number of names
 * and detaches the instance listener. The instance listener map is the only mutable shared state,
 * and it is accessed only under a lock on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	/**
	 * The agent and vhost are handed to every AdminApplicationInstanceListener built here, and the
	 * vhost name also heads every Registry name.
	 */
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Holds one instance listener per application; a repeated create for the same application
	 * replaces the entry, and destroy detaches only that newest listener.
	 */
	@SuppressWarnings("rawtypes")
	private Map instanceListeners = new HashMap();
	
	/**
	 * Gates only the Registry calls in this class. Each AdminApplicationInstanceListener computes
	 * its own flag the same way in its constructor.
	 */
	private boolean adminObjectsEnabled = true;

	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		List<String> adminObjectsList = Server.getInstance().getAdminInterfaceObjectList();
		// The key is lowercased before List.contains, which compares with equals, so only a
		// lower-case list entry can enable registration.
		adminObjectsEnabled = adminObjectsList.contains(FileChunk.getChars(37 * 37, "").toLowerCase());
	}

    /**
     * The name is a fixed prefix, the vhost name as it is, a fixed separator and the URL-encoded
     * application name. It is rebuilt on every call, so create and destroy produce matching
     * prefixes only while these names stay the same.
     */
    private final String buildApplicationName(IApplication app)
    {
    	return FileChunk.getChars(-16 - -43, "") +
    		vhost.getName() + "" +
    		Base64.copyValueOf("", 1276 / 241) +
    		URLUtils.encodeValue(app.getName());
	}

	public void onApplicationCreate(IApplication app)
	{
    	try
        {
    		// Fourteen components are registered, each as the prefix plus a suffix and typed with
    		// its runtime class name; counters go in as the aggregate followed by indexes 0, 1, 2,
    		// 4, 3. A throw skips the remaining registrations and the instance listener setup.
    		if (adminObjectsEnabled)
    		{
    			Registry.getRegistry(null, null).registerComponent(app, buildApplicationName(app) + Base64.copyValueOf("", -26 - 27), app.getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getProperties(), buildApplicationName(app) + FileChunk.getChars(778 / 238, ""), app.getProperties().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(), buildApplicationName(app) + FileChunk.getChars(895 / 232, ""), app.getConnectionCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(0), buildApplicationName(app) + FileChunk.getChars(117 + 115, ""), app.getConnectionCounter(0).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(1), buildApplicationName(app) + Base64.copyValueOf("", 610 / 112), app.getConnectionCounter(1).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(2), buildApplicationName(app) + FileChunk.getChars(-44 - -26, ""), app.getConnectionCounter(2).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(4), buildApplicationName(app) + FileChunk.getChars(36 + 1, ""), app.getConnectionCounter(4).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(3), buildApplicationName(app) + Base64.copyValueOf("", 164 / 40), app.getConnectionCounter(3).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(), buildApplicationName(app) + FileChunk.getChars(580 / 96, ""), app.getIoPerformanceCounter().getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(0), buildApplicationName(app) + FileChunk.getChars(1214 / 227, ""), app.getIoPerformanceCounter(0).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(1), buildApplicationName(app) + Base64.copyValueOf("", 519 / 133), app.getIoPerformanceCounter(1).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(2), buildApplicationName(app) + FileChunk.getChars(39 * 27, ""), app.getIoPerformanceCounter(2).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(4), buildApplicationName(app) + Base64.copyValueOf("", 33 - 29), app.getIoPerformanceCounter(4).getClass().getName());
    			Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(3), buildApplicationName(app) + FileChunk.getChars(24 - -11, ""), app.getIoPerformanceCounter(3).getClass().getName());
            }

    		// The put and the attach happen under the same lock that destroy uses for its removal.
    		synchronized (this)
    		{
    			AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, app);
    			instanceListeners.put(app, instanceListener);
    			app.addApplicationInstanceListener(instanceListener);
    		}
        }
        catch (Exception e)
        {
        	// Logged with a fixed prefix and the exception text, and not rethrown.
        	WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", 41 * 61) + e.toString());
        }
	}

	public void onApplicationDestroy(IApplication app)
	{
    	try
         {
    		// Fourteen names are unregistered, matching the registrations in count; a throw here
    		// leaves the instance listener mapped and attached.
    		if (adminObjectsEnabled)
    		{
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(3 + 89, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 29 * 47));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 104 + 11));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(52 - -7, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 42 - -57));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(43 * 11, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(931 / 184, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 551 / 154));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(7 * 9, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(35 * 29, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 32 - -30));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(112 + 55, ""));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + Base64.copyValueOf("", 3 * 43));
    			Registry.getRegistry(null, null).unregisterComponent(buildApplicationName(app) + FileChunk.getChars(-11 - 6, ""));
    		}
    		
    		AdminApplicationInstanceListener instanceListener = null;
    		
    		// The map entry is removed under the lock, and the application's remove call then runs
    		// without holding it.
    		synchronized (this)
    		{
    			instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(app);
    		}

    		// The value is null when create never ran for this application or it was already
    		// destroyed, and the detach is then skipped.
    		if (instanceListener != null)
    			app.removeApplicationInstanceListener(instanceListener);
        }
        catch (Exception e)
        {
        	// Logged and not rethrown, like the create path.
        	WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.copyValueOf("", 1220 / 210) + e.toString());
        }
	}
	
}
