/*
 * Client connect and disconnect callbacks register and unregister the client through the base
 * class, named by its numeric client id. Accept and reject do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.vhost.IVHost;

/**
 * Registers the clients of an application instance with the JMX registry while they exist.
 */
public class AdminClientListener extends AdminListenerBase implements IClientNotify
{
	public static final String CLIENT_FILTERNAME = "client";

	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super(agent, vhost, application, applicationInstance, CLIENT_FILTERNAME, "Client");
	}

	public void onClientConnect(IClient client)
	{
		// The client id string serves as the name key, so disconnect rebuilds the same name
		// without any stored mapping.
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
