package com.lanteza.wms.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support (not a test): a VHost from VHostSingleton and its application "live" from VHost.getApplication, as the server
 * makes them behind its licence step, with the stream types read by StreamUtils.loadConfigFile.
 */
public class RTPTestHost
{
	public static synchronized IApplicationInstance appInstance(String vhostName) throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			vhost = VHostSingleton.getInstance(vhostName, true);
			Path base = Files.createTempDirectory("rtp2");
			// VHost.applicationExists joins home path and app name with a hidden separator
			Files.createDirectories(base.resolve("vhlive"));
			VHostSingleton.init(vhostName, Files.createDirectories(base.resolve("vh")).toString());
			Path xml = base.resolve("Streams.xml");
			Files.write(xml, ("<Root>"
				+ "<Stream><Name>default</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream>"
				+ "<Stream><Name>live</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream>"
				+ "</Root>").getBytes("UTF-8"));
			StreamUtils.loadConfigFile(vhost.getStreamTypes(), xml.toUri().toString());
		}
		return vhost.getApplication("live").getAppInstance("_definst_");
	}
}
