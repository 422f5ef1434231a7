/*
 * Stops either a whole application or one instance of it inside a virtual host. invoke starts from
 * default vhost and application names and replaces each with its query parameter when present. It
 * then requires both a configured vhost entry and a live vhost singleton, answering 404 if either
 * is missing. With no instance parameter it calls shutdownApplication; with one, it looks up the
 * loaded application and calls shutdownAppInstance, answering 404 if the application is not
 * loaded. A successful stop answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Map;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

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
			String vhost = Base64.copyValueOf("", -44);
			String appName = FileChunk.getChars(71, "");
			// The instance name has no default, unlike the vhost and application names, and null
			// here selects shutting down the whole application.
			String instanceName = null;

			String vhostParam = request.getQueryParam(Base64.copyValueOf("", 6));
			if (vhostParam != null)
				vhost = vhostParam;

			String applicationParam = request.getQueryParam(FileChunk.getChars(4, ""));
			if (applicationParam != null)
				appName = applicationParam;

			String instanceParam = request.getQueryParam(Base64.copyValueOf("", 42));
			if (instanceParam != null)
				instanceName = instanceParam;

			Server server = Server.getInstance();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
			VHostItem vhostItem = vhostMap.get(vhost);

			if (vhostItem == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.copyValueOf("", 4)+vhost);
				response.setResponseCode(404);
				return;
			}

			IVHost vhostInst = VHostSingleton.getInstance(vhost);
			if (vhostInst == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(3, "")+vhost);
				response.setResponseCode(404);
				return;
			}

			if (instanceName == null)
			{
				vhostInst.shutdownApplication(appName);
			}
			else
			{
				// The application is looked up only on the single-instance path; the
				// whole-application path passes the name straight to shutdownApplication without
				// checking that it is loaded.
				IApplication appInst = vhostInst.getApplication(appName);
				if (appInst == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(16, "")+vhost+""+appName);
					response.setResponseCode(404);
					return;
				}
				
				appInst.shutdownAppInstance(instanceName);
			}
 
			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			// Any exception is logged with its toString text.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.getChars(4, "")+ex.toString());
		}

	}
}
