/*
 * Tests live streams on detached application instances. call() gives each publish or play its own
 * new client, with a stream at index 1 that ModuleCore reaches through the function's src. After
 * those calls the tests check that the published stream is found by name and that the live and
 * repeater players answer play calls. The remaining tests drive single classes with fixed numbers:
 * the repeater player's chunk header, the timecode lookup of video codec config packets, and the
 * order in which the receiver's packet sorter releases packets.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Live streams: RTMP publish and play through ModuleCore, the stream map and the stream types. Ingest stops at the licence check
 * in LiveReceiver.addAudioData/addVideoData/addDataData (MediaStreamMap.addLicense leaves the holder invalid without licence data),
 * so no packet reaches the ring; the rules behind it are driven directly.
 */
public class MediaStreamLiveTest
{
	static AMFDataList params(String command, String name)
	{
		// The same layout ModuleCore reads for publish and play: command, a number, an empty item,
		// then the stream name.
		AMFDataList params = new AMFDataList();
		params.add(command);
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add(name);
		return params;
	}

	static IMediaStream call(IApplicationInstance appInstance, String command, String name)
	{
		// A new client per call, so publisher and player are separate clients on one instance.
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		// Any command other than "publish" is sent as play.
		if (command.equals("publish"))
			ModuleCore.publish(client, function, params(command, name));
		else
			ModuleCore.play(client, function, params(command, name));
		return stream;
	}

	@Test(timeout = 10000)
	public void publishedStreamIsFoundByItsPlayers() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-live");
		appInstance.setStreamType("live");
		IMediaStream published = call(appInstance, "publish", "cam");
		assertTrue(published instanceof MediaStreamLive);
		// The published stream is registered under its name.
		assertSame(published, appInstance.getStreams().getStream("cam"));

		IMediaStream player = call(appInstance, "play", "cam");
		assertTrue(player.getPlayer() instanceof MediaStreamLivePlay);
		Client client = (Client)player.getClient();
		// Nothing has been received for "cam", so the live player writes nothing and returns 0.
		assertEquals(0, player.getPlayer().play(new ByteArrayOutputStream(), client.getRespAMFAudioObj(player), client.getRespAMFVideoObj(player), client.getRespAMFDataObj(player), new long[8]));
	}

	// a stream repeated from an origin (IMediaStream.initLiveStreamRepeating, as ModuleCore.initLiveStreamRepeating calls it)
	// takes its play calls from the repeater player its repeater's packetizer item names: with the origin's packetizer made,
	// the player sends the packetizer's first repeater message as an RTMP chunk. The packetizer's ring is fed behind the
	// licence check in LiveReceiver.addVideoData, so no media follows.
	@Test(timeout = 10000)
	public void repeaterPlayerTakesThePlayCalls() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-repeater");
		appInstance.setStreamType("live");
		Map<String, LiveStreamPacketizerItem> defs = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDefs();
		// The origin's packetizer definition, which initLiveStreamRepeating names as its first
		// argument.
		defs.put("sanjosestreamingpacketizer", new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		LiveStreamPacketizerItem repeater = new LiveStreamPacketizerItem("sanjosestreamingrepeater", LiveStreamPacketizerSanJose.class.getName());
		// The repeater definition names the player class that takes over the stream's play calls.
		repeater.setRepeater(true);
		repeater.setLiveRepeaterPlayerClass(SanJoseStreamerLiveRepeaterPlayer.class.getName());
		defs.put(repeater.getName(), repeater);

		IMediaStream player = call(appInstance, "play", "cam");
		// Before repeating starts, the player's play() reports false.
		assertFalse(player.getPlayer().play());
		player.initLiveStreamRepeating("sanjosestreamingpacketizer", repeater.getName());
		assertTrue(player.getPlayer().play());
		// Called with create true, this finds or makes the origin packetizer for "cam".
		assertNotNull(appInstance.getStreams().getLiveStreamPacketizer("cam", "sanjosestreamingpacketizer", true));
		Client client = (Client)player.getClient();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.getPlayer().play(out, client.getRespAMFAudioObj(player), client.getRespAMFVideoObj(player), client.getRespAMFDataObj(player), new long[8]);
		assertTrue(out.size() > 0);
	}

	// the repeater player writes a message whose size changed with the 8-byte chunk header, which holds the time delta too
	@Test
	public void repeaterPlayerSendsTheDeltaWithANewSize() throws Exception
	{
		SanJoseStreamerLiveRepeaterPlayer repeaterPlayer = new SanJoseStreamerLiveRepeaterPlayer();
		AMFObj chunkStream = new AMFObj(6, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] workBuffer = new byte[128];
		// Two messages of 10 bytes at timecodes 0 and 40 set the chunk stream's last size and
		// delta.
		repeaterPlayer.packetOutput(out, new byte[0], 0, 0, new byte[10], 0, 10, 0, 9, chunkStream, workBuffer, 128);
		repeaterPlayer.packetOutput(out, new byte[0], 0, 0, new byte[10], 0, 10, 40, 9, chunkStream, workBuffer, 128);
		out.reset();
		// The third message is at 80: the delta is still 40, but the size changed from 10 to 20.
		repeaterPlayer.packetOutput(out, new byte[0], 0, 0, new byte[20], 0, 20, 80, 9, chunkStream, workBuffer, 128);
		byte[] chunk = out.toByteArray();
		assertEquals(8 + 20, chunk.length);
		// 0x40 marks the 8-byte header form, combined with the 6 passed to AMFObj.
		assertEquals(0x40 | 6, chunk[0]);
		assertEquals(40, BufferUtils.byteArrayToInt(chunk, 1, 3));
		assertEquals(20, BufferUtils.byteArrayToInt(chunk, 4, 3));
		// Byte 7 carries the type argument, 9; the 20 payload bytes follow the header.
		assertEquals(9, chunk[7]);
	}

	static AMFPacket packet(int type, long timecode)
	{
		// A packet of the given type whose absolute timecode is set explicitly.
		AMFPacket packet = new AMFPacket(type, 0, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test(timeout = 10000)
	public void codecConfigIsTheOneInForceAtTheTimecode() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-live");
		MediaStreamLive stream = (MediaStreamLive)appInstance.getStreams().getStreamClientless(appInstance.getStreams().getNextStreamIndex(), "live");
		// Before any config packet is added, the lookup gives null.
		assertNull(stream.getVideoCodecConfigPacket(0));
		AMFPacket first = packet(9, 0), second = packet(9, 1000);
		stream.addVideoCodecConfigPacket(100, first);
		stream.addVideoCodecConfigPacket(1000, second);
		assertSame(first, stream.getVideoCodecConfigPacket(0));
		// Timecodes 0 and 999 both give the packet added at 100, so it also applies before its own
		// key, up to the next key at 1000.
		assertSame(first, stream.getVideoCodecConfigPacket(999));
		assertSame(second, stream.getVideoCodecConfigPacket(1000));
		// From 1000 onward, including 5000, the later packet applies.
		assertSame(second, stream.getVideoCodecConfigPacket(5000));
	}

	@Test
	public void sorterReleasesArrivedPacketsInTimecodeOrder()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		// Packets are added out of timecode order, each with an arrival time: video at 1000, audio
		// at 1010, data at 1500.
		sorter.addVideo(packet(9, 40), 1000);
		sorter.addAudio(packet(8, 20), 1010);
		sorter.addData(packet(18, 10), 1500);
		// Read as time 1200 with a delay of 100: only packets that arrived by 1100 are released
		// (video and audio), sorted by timecode as 20 then 40.
		List<AMFPacket> out = sorter.getPackets(1200, 100);
		assertEquals(2, out.size());
		assertEquals(20, out.get(0).getAbsTimecode());
		assertEquals(40, out.get(1).getAbsTimecode());
		// At 1300 the cutoff is 1200, still before the data packet's 1500, so nothing is released.
		assertTrue(sorter.getPackets(1300, 100).isEmpty());
		// At 1600 the cutoff reaches 1500 and the data packet is released.
		assertEquals(10, sorter.getPackets(1600, 100).get(0).getAbsTimecode());
	}
}
