package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.util.MediaCasterUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

// media casters as the application instance's MediaCasterStreamMap starts them
public class MediaCasterStreamMapTest
{
	// acquire makes the caster through MediaCasterFactory and counts its users; release lets it go; startup streams go
	// through MediaCasterStreamManager. The vhost's caster list stays empty when read from a file: MediaCasterUtils.loadMediaCasterList
	// compiles hidden xpaths and stops there
	@Test
	public void acquireAndRelease() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		File conf = Files.createTempDirectory("mc").resolve("MediaCasters.xml").toFile();
		Files.write(conf.toPath(), "<Root><MediaCasters><MediaCaster><Name>shoutcast</Name><BaseClass>x</BaseClass></MediaCaster></MediaCasters></Root>".getBytes(StandardCharsets.UTF_8));
		MediaCasterUtils.loadConfigFile(appInstance.getVHost(), conf.toURI().toString());
		assertNull(appInstance.getVHost().getMediaCasterList().getMediaCasterDef("shoutcast"));

		MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
		MediaCasterItem def = new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "live");
		MediaCasterStreamItem item = streams.acquire("http://127.0.0.1:9/none", def);
		assertNotNull(item);
		assertTrue(item.getMediaCaster() instanceof ShoutCastReceiver);
		assertEquals(1, item.getLockCount());
		assertEquals(1, streams.getMediaCasterCount());
		streams.release(item);
		assertEquals(0, item.getLockCount());

		// a startup stream: the manager acquires the caster named in the vhost's list once, and lets it go on stop
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put("shoutcast", def);
		MediaCasterStreamManager manager = streams.getStreamManager();
		assertFalse(manager.startStream("http://127.0.0.1:9/a", "none"));
		assertTrue(manager.startStream("http://127.0.0.1:9/a", "shoutcast"));
		assertFalse(manager.startStream("http://127.0.0.1:9/a", "shoutcast"));
		assertTrue(manager.streamExists("http://127.0.0.1:9/a"));
		assertEquals(1, streams.getMediaCaster("http://127.0.0.1:9/a").getLockCount());
		assertTrue(manager.stopStream("http://127.0.0.1:9/a"));
		assertFalse(manager.streamExists("http://127.0.0.1:9/a"));
		streams.shutdown(true);
	}

	// the Shoutcast receiver, made by the stream map, publishes its live stream and connects through the vhost's
	// MediaCasterConnection to the source URL, here a 127.0.0.1 server. The reply would stop in MediaCasterSessionHandler,
	// which keeps its three session attributes under one hidden name
	@Test(timeout = 10000)
	public void shoutcastPull() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			server.setSoTimeout(5000);
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/s";
			MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
			MediaCasterStreamItem item = streams.acquire(url, new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "live"));
			IMediaCaster caster = item.getMediaCaster();
			assertSame(caster.getStream(), appInstance.getStreams().getStream(url));
			try (Socket socket = server.accept())
			{
				socket.setSoTimeout(500);
				byte[] buf = new byte[1024];
				int len = 0;
				try
				{
					for (int n; (n = socket.getInputStream().read(buf, len, buf.length - len)) > 0; )
						len += n;
				}
				catch (java.net.SocketTimeoutException e)
				{
				}
				// the request's words are hidden text; the path and host of the source URL are in it
				String request = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
				assertTrue(request, request.contains("/s") && request.contains("127.0.0.1"));
			}
			streams.shutdown(true);
		}
	}

	// a source URL whose port is out of range fails the connect with an exception; the reconnect ends and the watchdog runs again
	@Test(timeout = 10000)
	public void shoutcastWatchdogAfterFailedConnect() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire("http://127.0.0.1:70000/s", new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "live"));
		awaitWatchdog(item.getMediaCaster());
		appInstance.getMediaCasterStreams().shutdown(true);
	}

	// calls the caster's watchdog until it runs, that is until it asks the instance's validator, which it does once no reconnect is pending
	public static void awaitWatchdog(final IMediaCaster caster)
	{
		final boolean[] validated = new boolean[1];
		ApplicationInstance appInstance = (ApplicationInstance)caster.getAppInstance();
		appInstance.setMediaCasterValidator(new IMediaCasterValidateMediaCaster()
		{
			public void onValidateMediaCastersStart(IApplicationInstance appInstance) {}
			public boolean onValidateMediaCaster(IMediaCaster mediaCaster) { validated[0] |= mediaCaster == caster; return true; }
			public void onValidateMediaCastersStop(IApplicationInstance appInstance) {}
		});
		while (!validated[0])
			caster.doWatchdog();
		appInstance.setMediaCasterValidator(null);
	}

	static AMFDataList call(String name, String... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(name);
		params.add(1.0);
		params.add(new AMFDataItem());
		for (String arg : args)
			params.add(arg);
		return params;
	}

	// ModuleMediaCaster's functions, called as the module's function table calls them (a client's calls by name stop
	// earlier, in ModuleUtils.addModuleToApp), find a caster by name on the instance's map: getLockCount answers its count
	// to the client, shutdownStream ends it. acquireMediaCaster stops in MediaCasterStreamMap.acquire, which reads the
	// caster type of the stream type under a hidden property name, so it holds nothing more
	@Test(timeout = 10000)
	public void moduleFunctions() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-module");
		String name = "http://127.0.0.1:9/m";
		MediaCasterStreamItem item = appInstance.getMediaCasterStreams().acquire(name, new MediaCasterItem("shoutcast", ShoutCastReceiver.class.getName(), "live"));
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		ModuleMediaCaster module = new ModuleMediaCaster();
		module.onAppStart(appInstance);
		module.acquireMediaCaster(client, null, call("acquireMediaCaster", name, "live"));
		module.getLockCount(client, null, call("getLockCount", name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		// the answer's body: the AMF0 number 1.0
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).endsWith("\0\u003f\u00f0\0\0\0\0\0\0"));
		module.shutdownStream(client, null, call("shutdownStream", name));
		assertFalse(item.isValid());
		module.onAppStop(appInstance);
	}
}
