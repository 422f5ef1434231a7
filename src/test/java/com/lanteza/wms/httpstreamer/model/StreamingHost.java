/*
 * Builds the shared test fixtures. These are a Server, vhosts from VHostSingleton, and application
 * instances fed with stream-type and packetizer definitions written to temporary XML files. It
 * also builds hand-made media packets. appInstance reuses a vhost already registered under its
 * name and loads configuration only when it first creates that vhost. Later calls for the same
 * name therefore get the first configuration whatever streams or packetizers they pass.
 * detachedAppInstance removes its vhost from the singleton right after building the instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support (not a test): the Server, a VHost from VHostSingleton and an application instance made the way the server
 * makes them behind its licence step, the stream types and packetizer definitions loaded by the vhost's own loaders
 * (VHost.loadConfigFiles finds their files only through a hidden path), and FLV-style packets made in code.
 */
public class StreamingHost
{
	/**
	 * Holds the tail of a live stream definition, including the closing Stream tag. STREAMS and
	 * FILE_STREAMS put their own Stream and Name openings before it, so an entry is complete only
	 * once the two are joined.
	 */
	static final String LIVE = "<BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream>";
	static final String STREAMS = "<Root><Stream><Name>default</Name>" + LIVE + "<Stream><Name>live</Name>" + LIVE + "</Root>";
	// the stream types of a file-playing host: its default plays files
	static final String FILE_STREAMS = "<Root><Stream><Name>default</Name><BaseClass>com.lanteza.wms.stream.live.MediaStreamLive</BaseClass><PlayClass>com.lanteza.wms.stream.file.MediaStreamFilePlay</PlayClass></Stream>"
		+ "<Stream><Name>live</Name>" + LIVE
		+ "<Stream><Name>record</Name><BaseClass>com.lanteza.wms.stream.record.MediaStreamRecord</BaseClass><PlayClass>com.lanteza.wms.stream.live.MediaStreamLivePlay</PlayClass></Stream></Root>";
	/**
	 * The Name values here are the keys the tests pass to getLiveStreamPacketizer, such as
	 * sanjosestreamingpacketizer and smoothstreamingpacketizer.
	 */
	static final String PACKETIZERS = "<Root>"
		+ "<LiveStreamPacketizer><Name>cupertinostreamingpacketizer</Name><BaseClass>com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino</BaseClass></LiveStreamPacketizer>"
		+ "<LiveStreamPacketizer><Name>sanjosestreamingpacketizer</Name><BaseClass>com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose</BaseClass></LiveStreamPacketizer>"
		+ "<LiveStreamPacketizer><Name>smoothstreamingpacketizer</Name><BaseClass>com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming</BaseClass></LiveStreamPacketizer></Root>";

	public static Server server()
	{
		// Reuses the Server that Server.getInstance returns, if there is one, and otherwise
		// constructs a new one. vhost calls this first, so a Server exists before any VHost is
		// looked up.
		return Server.getInstance() != null ? Server.getInstance() : new Server();
	}

	public static IVHost vhost(String name)
	{
		server();
		return VHostSingleton.getInstance(name, true);
	}

	/** A VHost initialized on a temp home (VHostSingleton.init), with the sibling folder of appName that VHost.applicationExists looks for. */
	public static IVHost initializedVHost(String name, String appName) throws Exception
	{
		IVHost vhost = vhost(name);
		// The vhost home is the child h of a fresh temp directory. createDirectories makes h
		// itself, because createTempDirectory only makes the parent.
		VHostSingleton.init(name, Files.createDirectories(Files.createTempDirectory(name).resolve("h")).toString());
		// VHost.applicationExists joins home path and app name with a hidden separator
		new File(vhost.getHomePath() + appName).mkdirs();
		return vhost;
	}

	static void load(IVHost vhost, String streams, String packetizers) throws Exception
	{
		// Each non-null definition is written to a fresh temp directory as Streams.xml or
		// LiveStreamPacketizers.xml, and its file URI is handed to the matching loader. A null
		// argument skips that loader, as detachedAppInstance does for packetizers.
		Path dir = Files.createTempDirectory("conf");
		if (streams != null)
			StreamUtils.loadConfigFile(vhost.getStreamTypes(), Files.write(dir.resolve("Streams.xml"), streams.getBytes("UTF-8")).toUri().toString());
		if (packetizers != null)
			LiveStreamPacketizerUtils.loadConfigFile(vhost, Files.write(dir.resolve("LiveStreamPacketizers.xml"), packetizers.getBytes("UTF-8")).toUri().toString());
	}

	public static IApplicationInstance appInstance(String vhostName) throws Exception
	{
		return appInstance(vhostName, "live", STREAMS, PACKETIZERS);
	}

	/** The instance "_definst_" of an initialized VHost's application from VHost.getApplication; made again once a server stop has shut the VHost down. */
	public static synchronized IApplicationInstance appInstance(String vhostName, String appName, String streams, String packetizers) throws Exception
	{
		// A vhost already registered under the name is reused as is, without reloading, so callers
		// sharing a name share one configuration. The SanJose and Smooth Streaming tests both use
		// http2. The method is synchronized, so two concurrent first callers cannot both
		// initialize the vhost.
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			vhost = initializedVHost(vhostName, appName);
			load(vhost, streams, packetizers);
		}
		return vhost.getApplication(appName).getAppInstance("_definst_");
	}

	/**
	 * A new application instance from Application.getAppInstance, as VHost.getApplication builds it, on a VHost that is not
	 * initialized and is out of the shared singleton, so that no server stop in a later test shuts it down.
	 */
	public static IApplicationInstance detachedAppInstance(String name) throws Exception
	{
		IVHost vhost = vhost(name);
		load(vhost, FILE_STREAMS, null);
		// The instance is built while the vhost is still registered in VHostSingleton, and the
		// vhost is removed only afterwards.
		IApplicationInstance appInstance = new Application(name, vhost).getAppInstance("_definst_");
		VHostSingleton.remove(name);
		return appInstance;
	}

	public static MediaStreamLive liveStream(IApplicationInstance appInstance, String name)
	{
		MediaStreamLive stream = new MediaStreamLive();
		// The stream joins the instance's stream collection with empty WMSProperties. The name set
		// next should match the one the tests pass to getLiveStreamPacketizer.
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(name);
		return stream;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		// The packet is sized to data.length and takes data as its buffer. Both timecodes get the
		// same value.
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setDataBuffer(data);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	// AVC sequence header: one SPS (baseline, 320x240) and one PPS, 4-byte NAL lengths
	public static byte[] avcConfig()
	{
		return new byte[] {0x17, 0, 0, 0, 0, 1, 66, (byte)0xC0, 30, (byte)0xFF, (byte)0xE1, 0, 8, 0x67, 66, (byte)0xC0, 30, (byte)0xDA, 5, 7, (byte)0xE4, 1, 0, 2, 0x68, (byte)0xCE};
	}

	// one frame: a single slice NAL of n bytes, composition offset 40 ms
	public static byte[] avcFrame(boolean key, int n)
	{
		// The array is 9 header bytes plus n bytes of slice. Byte 0 picks key or inter, bytes 2 to
		// 4 hold the 40, and bytes 5 to 8 hold the NAL length. Only the low two length bytes are
		// set, so n must stay below 65536. The slice begins at byte 9 with a key or non-key header
		// byte, and the rest is zeros. For example, n = 300 gives bytes 7 and 8 the values 1 and
		// 44.
		byte[] data = new byte[9 + n];
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		data[4] = 40;
		data[7] = (byte)(n >> 8);
		data[8] = (byte)n;
		data[9] = (byte)(key ? 0x65 : 0x41);
		return data;
	}

	// AAC LC 44.1 kHz stereo config, and a raw frame of n bytes
	public static byte[] aacConfig()
	{
		return new byte[] {(byte)0xAF, 0, 0x12, 0x10};
	}

	public static byte[] aacFrame(int n)
	{
		// Only the length of the payload matters to the tests, so everything after the two header
		// bytes is left as zeros.
		byte[] data = new byte[2 + n];
		data[0] = (byte)0xAF;
		data[1] = 1;
		return data;
	}
}
