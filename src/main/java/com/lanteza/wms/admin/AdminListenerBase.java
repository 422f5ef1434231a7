/*
 * Each subclass passes in a filter name and a type. The constructor checks once whether the
 * server's admin interface object list holds the filter; if it does not, register and unregister
 * do nothing. Names are built in the agent's domain from the vhost, the URL-encoded application
 * and instance names, the type and an id. Subclasses either use an id the object already has, or
 * take a counter id from createId and get it back with removeId at teardown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * Registers objects of one type of an application instance with the JMX registry while they exist,
 * when the admin interface object list names the listener's filter.
 */
public abstract class AdminListenerBase
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private String type = null;
	/**
	 * Maps each object to its counter id; this map and nextId are guarded by the instance lock of
	 * createId and removeId.
	 */
	private Map<Object, String> ids = new HashMap<Object, String>();
	private int nextId = 0;

	private boolean enabled = true;

	protected AdminListenerBase(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance, String filterName, String type)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.type = type;

		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		// The list is read only here, so a later change to it does not affect a listener that
		// already exists.
		if (!objList.contains(filterName))
			enabled = false;
	}

	private final String buildName(String id)
	{
		// The application, instance and id parts are URL-encoded; the vhost name and type go in as
		// they are.
		return AdminAgent.AGENT_DOMAINNAME + ":vHostName=" + vhost.getName() +
			",applicationName=" + URLUtils.encodeValue(application.getName()) +
			",applicationInstanceName=" + URLUtils.encodeValue(applicationInstance.getName()) +
			",type=" + type + ",name=" + URLUtils.encodeValue(id);
	}

	protected final void register(Object obj, String id)
	{
		try
		{
			// Registry errors are logged and swallowed, so a failed registration does not reach
			// the event callback that called this.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(obj, buildName(id), obj.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".register: " + e.toString());
		}
	}

	protected final void unregister(String id)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildName(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(getClass()).error(getClass().getSimpleName() + ".unregister: " + e.toString());
		}
	}

	protected final synchronized String createId(Object obj)
	{
		// Counter ids start at 0, grow by one per call and are not handed out again by this
		// listener.
		String id = String.valueOf(nextId++);
		ids.put(obj, id);
		return id;
	}

	protected final synchronized String removeId(Object obj)
	{
		// Returns null for an object that never got an id, or whose id was already removed.
		return ids.remove(obj);
	}
}
