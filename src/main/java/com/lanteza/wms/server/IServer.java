/*
 * Accessors for the running server: its configuration properties, command interface handler,
 * handler and transport thread pools, UDP port manager, connection counters, I/O performance
 * counters and dynamic logging properties. The overloads that take an int select a counter by
 * connection or counter type.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.ThreadPool;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public UDPPortManager getUDPPortManager();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterType);
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String contextName);
}
