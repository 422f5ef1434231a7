package com.lanteza.wms.admin;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.commons.modeler.Registry;

/**
 * Registers the clients of an application instance with the JMX registry while they exist.
 */
public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_FILTERNAME = "client";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;

		List<String> objList = Server.getInstance().getAdminInterfaceObjectList();
		if (!objList.contains(CLIENT_FILTERNAME))
			enabled = false;
	}

	private final String buildName(String id)
	{
		return AdminAgent.AGENT_DOMAINNAME + ":vHostName=" + vhost.getName() +
			",applicationName=" + URLUtils.encodeValue(application.getName()) +
			",applicationInstanceName=" + URLUtils.encodeValue(applicationInstance.getName()) +
			",type=Client,name=" + URLUtils.encodeValue(id);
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
			WMSLoggerFactory.getLogger(AdminClientListener.class).error("AdminClientListener.register: " + e.toString());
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
			WMSLoggerFactory.getLogger(AdminClientListener.class).error("AdminClientListener.unregister: " + e.toString());
		}
	}

	public void onClientConnect(IClient client)
	{
		register(client, String.valueOf(client.getClientId()));
	}

	public void onClientDisconnect(IClient client)
	{
		unregister(String.valueOf(client.getClientId()));
	}

	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}
}
