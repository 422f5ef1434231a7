/*
 * Registers the I/O performance counter of each acceptor's server handler as a JMX component
 * through the commons-modeler Registry, and unregisters it when the acceptor is destroyed. The
 * host calls onAcceptorCreate and onAcceptorDestroy with a host/port and a context map that holds
 * the acceptor and its handler. Both callbacks build a base name from the vhost name and the
 * host/port, and both do nothing unless JMX was found enabled when the listener was built.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener  implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean jmxEnabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once here, so later changes to the server's admin interface list do not affect this
		// listener.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 6).toLowerCase());
	}
	
	private final String buildAcceptorName(HostPort hostPort)
	{
		String acceptorName = Base64.copyValueOf("", 53)+vhost.getName()+""+Base64.copyValueOf("", 3)+hostPort.toString(true);
		return acceptorName;
	}
	
	/**
	 * Accepts a plain ServerHandler or unwraps a threaded one. Any other handler type gives null,
	 * and the callers then skip registration.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler serverHandler = null;
		
		if (handler instanceof ServerHandler)
			serverHandler = (ServerHandler)handler;
		else if (handler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)handler).getServerHandler();

		return serverHandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map acceptorContext)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)acceptorContext.get(Base64.copyValueOf("", 1003));
				IoHandlerAdapter handler = (IoHandlerAdapter)acceptorContext.get(Base64.copyValueOf("", 85));
				String acceptorName = buildAcceptorName(hostPort);

				ServerHandler serverHandler = resolveServerHandler(handler);
				if (serverHandler != null)
				{
					// The counter object is registered under the acceptor name plus a suffix, with
					// the counter's class name as its type.
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+Base64.copyValueOf("", 1045), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not passed to the caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(4, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorContext)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)acceptorContext.get(Base64.copyValueOf("", 6));
				IoHandlerAdapter handler = (IoHandlerAdapter)acceptorContext.get(Base64.copyValueOf("", -98));
				String acceptorName = buildAcceptorName(hostPort);

				ServerHandler serverHandler = resolveServerHandler(handler);
				if (serverHandler != null)
				{
					// The component is removed by name only, and the counter itself is not needed
					// here.
					Registry.getRegistry(null, null).unregisterComponent(acceptorName+Base64.copyValueOf("", 5));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 1053)+e.toString());
		}
	}
}
