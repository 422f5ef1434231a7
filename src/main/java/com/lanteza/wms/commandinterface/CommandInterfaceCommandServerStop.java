/*
 * Shuts the whole server down on command. invoke logs the request, sets code 200 and passes the
 * request's IoSession to a ServerStopper thread, so the response code is set before the stop
 * begins and invoke returns without waiting for it.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.copyValueOf("", 109));
		response.setResponseCode(200);
		
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = request.getIoSession();
		serverStopper.start();
	}

	class ServerStopper extends Thread
	{
		/**
		 * invoke sets this before start(); when it is null, the close is skipped and the thread
		 * only sleeps and then stops the server.
		 */
		IoSession session = null;
		public void run()
		{
			try
			{
				if (session != null)
					session.close();
				
				// The 500 ms pause after closing the session lets the close proceed before
				// stopServer runs; sleep is static and pauses this stopper thread.
				Thread.currentThread().sleep(500);
				Server.getInstance().stopServer();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.copyValueOf("", -48)+ex.toString());
			}
		}
	}
}
