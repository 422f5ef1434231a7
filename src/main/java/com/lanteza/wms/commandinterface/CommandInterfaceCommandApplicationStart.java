/*
 * Starts one application instance inside a virtual host. invoke begins with default vhost,
 * application and instance names taken from the Base64 and FileChunk string calls, and replaces
 * each one with its query parameter when that parameter is present. It then checks the vhost name
 * against the server's vhost map and against the running vhost singleton before it calls
 * startApplicationInstance. A missing map entry or a missing singleton answers 404, and a
 * successful start answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

	public static final String COMMAND = "";

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Every request is accepted, so which command runs depends only on the key it is
		// registered under in CommandInterfaceCommandFactory.
		return true;
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhost = FileChunk.getChars(207, "");
			String applicationName = Base64.copyValueOf("", 171); 
			String instanceName = Base64.copyValueOf("", 969);

			String vhostParam = request.getQueryParam(FileChunk.getChars(5, ""));
			// Only a null, absent parameter keeps the default; a parameter that is present
			// replaces it even when it is empty.
			if (vhostParam != null)
				vhost = vhostParam;

			String applicationParam = request.getQueryParam(FileChunk.getChars(3, ""));
			if (applicationParam != null)
				applicationName = applicationParam;

			String instanceParam = request.getQueryParam(FileChunk.getChars(84, ""));
			if (instanceParam != null)
				instanceName = instanceParam;

			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			VHostItem vhostItem = vhostMap.get(vhost);

			// Two separate checks guard the start: the map lookup requires the vhost to be
			// configured, and the singleton lookup below requires a live instance.
			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 5)+vhost);
				response.setResponseCode(404);
				return;
			}

			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 6)+vhost);
				response.setResponseCode(404);
				return;
			}
			
			vhostInst.startApplicationInstance(applicationName, instanceName);
			
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			// Any exception from the lookups or from the start call is logged with its toString
			// text.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.copyValueOf("", 147)+ex.toString());
		}
	}
}
