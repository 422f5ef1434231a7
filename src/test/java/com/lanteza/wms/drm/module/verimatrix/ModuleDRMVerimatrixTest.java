/*
 * Checks the key-server module: it cannot be built without a licence. Its ping, key-file request
 * and key-file create calls return code 0 without reaching a listening port. Its
 * stream-to-resource mapper reads a map file of name = id, count, interval lines.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The key-server module stops at its licence check (the constructor); behind it the key requests stop at
 * VerimatrixUtils.httpRequest, whose URL scheme is hidden, and the stream-to-resource map is read from its file.
 */
public class ModuleDRMVerimatrixTest
{
	@Test(timeout = 5000)
	public void licenceCheckRefusesTheModule()
	{
		try
		{
			new ModuleDRMVerimatrix();
			fail("the module was built without a licence");
		}
		catch (Exception e)
		{
		}
	}

	@Test(timeout = 5000)
	public void keyRequestsStopBeforeTheNetwork() throws Exception
	{
		// The three calls below are pointed at this free loopback port; the 300 ms accept timeout
		// afterwards shows that none of them connected.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			int port = probe.getLocalPort();
			VerimatrixKeyResponse key = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", port, 1000, false, 7, "s", 1);
			assertEquals(0, key.code);
			assertNull(key.key);
			assertNull(key.location);
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", port, 1000, false).code);
			assertEquals(0, VerimatrixUtils.vermatrixKeyFileCreate("127.0.0.1", port, 1000, false, 7, "s", 1).code);
			probe.setSoTimeout(300);
			try
			{
				probe.accept().close();
				fail("a key request reached the network");
			}
			catch (SocketTimeoutException e)
			{
			}
		}
	}

	@Test(timeout = 5000)
	public void streamToResourceMapReadsTheMapFile() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("drm-map");
		File map = Files.createTempDirectory("vmx").resolve("map.txt").toFile();
		// live1 has id, count and interval with spaces around the separators; vod2 has only an id;
		// bad's id is not a number, so it makes no entry.
		Files.write(map.toPath(), "live1 = 12, 4, 30000\nvod2=13\nbad=x,1\n".getBytes("UTF-8"));

		VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
		mapper.setMapPath(map.getPath());
		mapper.init(appInstance);
		// The cast picks the live overload, which returns a VerimatrixResource; a null packetizer
		// does, since the lookup goes by stream name.
		VerimatrixResource live = (VerimatrixResource)mapper.streamToResource("live1", (ILiveStreamPacketizer)null);
		assertEquals(12, live.resourceId);
		assertEquals(4, live.positionCount);
		assertEquals(30000, live.rotateInterval);
		// The session overload returns a VerimatrixResourceToStream for the same kind of entry.
		VerimatrixResourceToStream vod = mapper.streamToResource("vod2", (HTTPStreamerSessionCupertino)null);
		assertEquals(13, vod.resourceId);
		assertEquals("count and interval take the module's defaults", -1, vod.positionCount);
		assertEquals(-1, vod.rotateInterval);
		// A line that fails to parse is dropped whole; a name not in the file also gives null.
		assertNull(mapper.streamToResource("bad", (ILiveStreamPacketizer)null));
		assertNull(mapper.streamToResource("other", (ILiveStreamPacketizer)null));

		mapper.setMapPath(new File(map.getParentFile(), "missing.txt").getPath());
		mapper.init(appInstance);
		assertNull("a map read again replaces the old one", mapper.streamToResource("live1", (ILiveStreamPacketizer)null));
	}
}
