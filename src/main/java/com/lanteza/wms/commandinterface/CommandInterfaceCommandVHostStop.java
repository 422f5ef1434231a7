/*
 * Stops a virtual host named by a query parameter. A missing name gives 400. A host that is not
 * running is left alone and still gets 200, so repeating the call is harmless. A running host that
 * is missing from the virtual host map gives 404, and exceptions give 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String hostName = request.getQueryParam(Base64.copyValueOf("", 11));
			if (hostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.copyValueOf("", 153));
				response.setResponseCode(400);
				return;
			}

			// Logged before the running check, so every attempt is recorded, including those for
			// hosts that are not running.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.copyValueOf("", 80) + hostName);

			if (server.isVHostRunning(hostName))
			{
				VHostItem vh = server.getVHostList().getVHostMap().get(hostName);
				// Only reached for running hosts, so a name the server reports as running but the
				// map lacks returns 404 without stopping anything.
				if (vh == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(-73, "") + hostName);
					response.setResponseCode(404);
					return;
				}

				server.stopVHost(hostName);
			}

			response.setResponseCode(200);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(63, "") + e.toString());
			response.setResponseCode(500);
		}

	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request regardless of its content.
		return true;
	}

}
