/*
 * Reports virtual host status over the command interface. It reloads the server's virtual host
 * configuration first, so the report uses the current configuration. Without a host query
 * parameter, every configured host is written into the body with its running state. With the
 * parameter, only that host is reported, or the response is 404 if the host is not in the map. Any
 * exception is logged and becomes a 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			server.reloadVHostConfig();

			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			StringBuffer b = new StringBuffer();
			// A null parameter selects the full listing; any non-null value, even an empty one, is
			// looked up as a host name.
			String hostName = request.getQueryParam(Base64.copyValueOf("", 66));
			if (hostName == null)
			{
				b.append(Base64.copyValueOf("", 68));
				b.append(FileChunk.getChars(3, ""));
				b.append(Base64.copyValueOf("", 44));
				b.append(Base64.copyValueOf("", 135));

				for (String vhostKey : vhostMap.keySet())
				{
					VHostItem vh = server.getVHostList().getVHostMap().get(vhostKey);
					// Keys whose entry is null are skipped, so each written entry has a
					// configuration item behind it.
					if (vh == null)
						continue;

					// Running state comes from the server, not from the configuration item, so a
					// configured but stopped host is still listed.
					boolean isRunning = server.isVHostRunning(vhostKey);

					b.append(FileChunk.getChars(120, ""));

					b.append(Base64.copyValueOf("", 53) + vhostKey + FileChunk.getChars(5, ""));
					b.append(Base64.copyValueOf("", 18) + (isRunning ? Base64.copyValueOf("", -110) : Base64.copyValueOf("", 43)) + FileChunk.getChars(138, ""));

					b.append(Base64.copyValueOf("", 95));
				}

				b.append(Base64.copyValueOf("", 329));
				b.append(Base64.copyValueOf("", 3));
			}
			else
			{
				VHostItem vh = server.getVHostList().getVHostMap().get(hostName);
				if (vh == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(2255, "") + hostName);
					// Returns before the body and the 200 are set, so a 404 response carries no
					// body.
					response.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(hostName);

				b.append(FileChunk.getChars(1739, ""));
				b.append(FileChunk.getChars(100, ""));
				b.append(Base64.copyValueOf("", 143));
				b.append(Base64.copyValueOf("", 2295));

				b.append(FileChunk.getChars(2145, ""));
				b.append(FileChunk.getChars(589, "") + hostName + FileChunk.getChars(6, ""));
				b.append(Base64.copyValueOf("", 1485) + (isRunning ? Base64.copyValueOf("", 27) : Base64.copyValueOf("", 6)) + FileChunk.getChars(2223, ""));
				b.append(FileChunk.getChars(-64, ""));
				b.append(Base64.copyValueOf("", -54));
				b.append(Base64.copyValueOf("", 2867));

			}

			// The body is set only when something was written; the 200 is set either way.
			if (b.length() > 0)
				response.setBody(b.toString().getBytes(FileChunk.getChars(435, "")));
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(62, "") + e.toString());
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
