/*
 * Listener for server lifecycle stages, from creation and configuration loading through init to
 * the start and end of shutdown.
 */
package com.lanteza.wms.server;

public interface IServerNotify2
{
	public void onServerCreate(IServer server);
	public void onServerConfigLoaded(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
