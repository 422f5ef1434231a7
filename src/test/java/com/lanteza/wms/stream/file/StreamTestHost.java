package com.lanteza.wms.stream.file;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

/**
 * Test host: a VHost from VHostSingleton and an application instance from Application.getAppInstance, as VHost.getApplication
 * builds them behind the licence step, with the stream types that a VHost's streams file names, read by StreamUtils.loadConfigFile
 * (VHost.loadConfigFiles finds that file only through a hidden path).
 */
public class StreamTestHost
{
	public static IApplicationInstance appInstance(String name) throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(name, true);
		File conf = Files.createTempDirectory("streams").resolve("Streams.xml").toFile();
		Files.write(conf.toPath(), ("<Root>"
			+ "<Stream><Name>default</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.file.MediaStreamFilePlay</PlayClass></Stream>"
			+ "<Stream><Name>live</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream>"
			+ "<Stream><Name>record</Name><BaseClass>com.lanteza.wms.stream.record.MediaStreamRecord</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream>"
			+ "</Root>").getBytes("UTF-8"));
		StreamUtils.loadConfigFile(vhost.getStreamTypes(), conf.toURI().toString());
		conf.delete();
		conf.getParentFile().delete();
		IApplicationInstance appInstance = new Application(name, vhost).getAppInstance("_definst_");
		// the VHost is not started: out of the shared singleton, so that no server stop in a later test shuts it down
		VHostSingleton.remove(name);
		return appInstance;
	}
}
