/*
 * Builds an HTML status report of virtual hosts and their applications, and returns it as the
 * response body with code 200. invoke reads optional vhost and application parameters, reloads the
 * vhost configuration and writes the fixed header markup. It then either walks every configured
 * vhost or reports only the requested one. appendVHostStatus writes a vhost's name and running
 * state and, when a live vhost instance exists, passes each application folder, or only the named
 * application, to appendApplicationStatus. That method writes the application's running flag and
 * its instance names, and all pieces are appended in order to one shared StringBuffer.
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {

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
			// A null vhost means every vhost is reported, and a null appname means every
			// application folder of the chosen vhost is reported; an appname given without a vhost
			// has no effect.
			String vhost = null;
			String appname = null;

			String vhostParam = request.getQueryParam(FileChunk.getChars(2835, ""));
			if (vhostParam != null)
				vhost = vhostParam;

			String appParam = request.getQueryParam(Base64.copyValueOf("", 189));
			if (appParam != null)
				appname = appParam;

			StringBuffer html = new StringBuffer();
			Server server = Server.getInstance();
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			html.append(Base64.copyValueOf("", 93));
			html.append(FileChunk.getChars(-45, ""));
			html.append(FileChunk.getChars(14, ""));
			html.append(Base64.copyValueOf("", 178));

			if (vhost == null)
			{
				for(String vhostName : vhostMap.keySet())
				{
					// Each key is looked up again in a freshly fetched map and skipped if it maps
					// to null.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
					if (vhostItem == null)
						continue;

					appendVHostStatus(server, vhostMap, html, vhostName, null);
				}
			}
			else
			{
				// A requested vhost is reported even when it is absent from vhostMap; its name and
				// running state are still written, and only the application section depends on a
				// singleton instance existing.
				appendVHostStatus(server, vhostMap, html, vhost, appname);
			}

			html.append(Base64.copyValueOf("", 5));
			html.append(Base64.copyValueOf("", 6));

			if (html.length() > 0)
				response.setBody(html.toString().getBytes(FileChunk.getChars(5, "")));

			response.setResponseCode(200);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.getChars(5, "")+ex.toString());
		}
	}

	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer html, String vhostName, String appname)
	{
		// The running flag and the singleton lookup are independent, so a vhost reported as not
		// running can still list applications when a singleton instance exists.
		boolean vhostRunning = server.isVHostRunning(vhostName);
		html.append(FileChunk.getChars(1107, ""));
		html.append(FileChunk.getChars(3, "")+StringEscapeUtils.escapeHtml(vhostName)+Base64.copyValueOf("", 23));
		html.append(FileChunk.getChars(3, "")+(vhostRunning?FileChunk.getChars(-2, ""):FileChunk.getChars(205, ""))+FileChunk.getChars(1539, ""));
		IVHost vhostInst = VHostSingleton.getInstance(vhostName);
		if (vhostInst != null)
		{
			html.append(FileChunk.getChars(79, ""));
			
			if (appname == null)
			{
				// Folder names are listed rather than loaded applications, so a folder whose
				// application is not loaded still appears and is shown as not running.
				List<String> appFolders = vhostInst.getApplicationFolderNames();
				for(String app : appFolders)
				{
					appendApplicationStatus(server, vhostMap, html, vhostInst, app);
				}
			}
			else
			{
				appendApplicationStatus(server, vhostMap, html, vhostInst, appname);
			}
			
			html.append(FileChunk.getChars(5, ""));
		}
		html.append(Base64.copyValueOf("", -91));
	}
	
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer html, IVHost vhostInst, String appName)
	{
		html.append(FileChunk.getChars(-7, ""));
		html.append(FileChunk.getChars(6, "")+StringEscapeUtils.escapeHtml(appName)+FileChunk.getChars(12, ""));
		boolean appRunning = false;
		String instanceList = ""; 
		// An application counts as running only when its name is among the loaded application
		// names and getApplication returns an instance; a folder that was never loaded gives
		// appRunning false and an empty instance list.
		if (vhostInst.getApplicationNames().contains(appName))
		{
			IApplication appInst = vhostInst.getApplication(appName);
			if (appInst != null)
			{
				appRunning = true;
				List<String> appInstanceNames = appInst.getAppInstanceNames();
				for(String name : appInstanceNames)
				{
					// The separator is added only between names, never before the first one.
					if (instanceList.length() > 0)
						instanceList += "";
	
					instanceList += name;
				}
			}
		}
		html.append(Base64.copyValueOf("", 3)+(appRunning?Base64.copyValueOf("", 105):FileChunk.getChars(3, ""))+Base64.copyValueOf("", 5));
		// The instance cell gets its wrapping markup only when at least one instance name was
		// collected; otherwise nothing is written between the fixed pieces.
		html.append(FileChunk.getChars(99, "")+(instanceList.length() > 0?Base64.copyValueOf("", 133)+instanceList+Base64.copyValueOf("", 5):"")+Base64.copyValueOf("", 6));
		html.append(FileChunk.getChars(139, ""));
	}
}
