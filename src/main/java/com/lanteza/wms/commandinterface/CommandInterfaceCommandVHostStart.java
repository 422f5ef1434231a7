/*
 * Starts a virtual host named by a required query parameter. A missing parameter answers 400. If
 * the vhost is already running, nothing is started and 200 is returned. Otherwise the vhost
 * configuration is reloaded, the name must be present in the reloaded map (else 404), and
 * startVHost is called; any exception answers 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String vhostName = request.getQueryParam(Base64.copyValueOf("", 51));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(4, ""));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.copyValueOf("", 92)+vhostName);
			
			boolean vhostRunning = server.isVHostRunning(vhostName);
			// A vhost that is already running skips the reload and the lookup, so a repeated start
			// request only logs and returns 200.
			if (!vhostRunning)
			{
				// The reload comes before the lookup, so the name is checked against the reloaded
				// map.
				server.reloadVHostConfig();
				
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);

				if (vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(4, "")+vhostName); 
					response.setResponseCode(404);
					return;
				}

				server.startVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 6)+ex.toString());
			// Unlike the 400 and 404 paths, any exception raised by the steps above ends here with
			// code 500 after logging.
			response.setResponseCode(500);
		}
	}

}
