package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support (not a test): a VHost and an application instance made the way the server makes them behind its
 * licence step, the packetizer definitions loaded by the vhost's own loader, and FLV-style packets made in code.
 */
public class StreamingHost
{
	public static IApplicationInstance appInstance(String vhostName) throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
		{
			vhost = VHostSingleton.getInstance(vhostName, true);
			Path base = Files.createTempDirectory("http2");
			// VHost.applicationExists joins home path and app name with a hidden separator
			Files.createDirectories(base.resolve("vhlive"));
			VHostSingleton.init(vhostName, Files.createDirectories(base.resolve("vh")).toString());
			Path xml = base.resolve("packetizers.xml");
			StringBuilder sb = new StringBuilder("<Root>");
			String[][] defs = {{"cupertinostreamingpacketizer", "com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino"},
				{"sanjosestreamingpacketizer", "com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose"},
				{"smoothstreamingpacketizer", "com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming"}};
			for (String[] def : defs)
				sb.append("<LiveStreamPacketizer><Name>" + def[0] + "</Name><BaseClass>" + def[1] + "</BaseClass></LiveStreamPacketizer>");
			Files.write(xml, (sb + "</Root>").getBytes("UTF-8"));
			LiveStreamPacketizerUtils.loadConfigFile(vhost, xml.toUri().toString());
		}
		return vhost.getApplication("live").getAppInstance("_definst_");
	}

	public static MediaStreamLive liveStream(IApplicationInstance appInstance, String name)
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(name);
		return stream;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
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
		byte[] data = new byte[2 + n];
		data[0] = (byte)0xAF;
		data[1] = 1;
		return data;
	}
}
