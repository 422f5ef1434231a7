/*
 * A thread whose run stops the given server through stopServer, which requires that server to be a
 * Server instance.
 */
package com.lanteza.wms.server;

public class ServerShutdownHook extends Thread
{
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}
	
	@Override
	public void run()
	{
		((Server)server).stopServer();
	}
}
