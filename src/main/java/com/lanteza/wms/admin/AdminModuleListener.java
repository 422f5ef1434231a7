/*
 * Module load and unload register and unregister each module item through the base class, using
 * the module's name as its id.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.vhost.IVHost;

/**
 * Registers the modules of an application instance with the JMX registry while they exist.
 */
public class AdminModuleListener extends AdminListenerBase implements IModuleNotify
{
	public static final String MODULE_FILTERNAME = "module";

	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super(agent, vhost, application, applicationInstance, MODULE_FILTERNAME, "Module");
	}

	public void onModuleLoad(ModuleItem item)
	{
		// Two modules with the same name map to one JMX name.
		register(item, item.getName());
	}

	public void onModuleUnload(ModuleItem item)
	{
		unregister(item.getName());
	}
}
