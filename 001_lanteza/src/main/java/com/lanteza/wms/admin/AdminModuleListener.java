package com.lanteza.wms.admin;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

/**
 * Registers the modules of an application instance with the JMX registry while they exist.
 */
public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_FILTERNAME = "module";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		if (!objList.contains(MODULE_FILTERNAME))
			enabled = false;
	}

	private final String buildName(String id)
	{
		return AdminAgent.AGENT_DOMAINNAME + ":vHostName=" + vhost.getName() +
			",applicationName=" + URLUtils.encodeValue(application.getName()) +
			",applicationInstanceName=" + URLUtils.encodeValue(applicationInstance.getName()) +
			",type=Module,name=" + URLUtils.encodeValue(id);
	}

	private final void register(Object obj, String id)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(obj, buildName(id), obj.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error("AdminModuleListener.register: " + e.toString());
		}
	}

	private final void unregister(String id)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildName(id));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error("AdminModuleListener.unregister: " + e.toString());
		}
	}

	public void onModuleLoad(ModuleItem item)
	{
		register(item, item.getName());
	}

	public void onModuleUnload(ModuleItem item)
	{
		unregister(item.getName());
	}
}
