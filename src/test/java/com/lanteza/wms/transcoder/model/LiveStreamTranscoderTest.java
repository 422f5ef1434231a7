/*
 * Checks the live transcoder's parts that run without the native session: the availability check
 * and the factory, which give no transcoder and fire no listener event, then the session's packet
 * sorter, bitrate calculator and metadata handling, each built and driven directly. The sorter
 * test feeds packets to a background sorter thread and polls a synchronized list that the sender
 * fills, while the calculator and destination tests run on the calling thread.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The live receiver's path stops at LiveStreamTranscoder.isTranscoderAvailable (its system property name is hidden);
 * behind it the factory meets TranscoderSessionNative, whose native library is not in this tree. Behind that, the
 * session's packet sorter and bitrate calculator, built as TranscoderSession builds them.
 */
public class LiveStreamTranscoderTest
{
	@Test(timeout = 5000)
	public void transcoderStopsBeforeItRuns() throws Exception
	{
		// The availability check is expected to throw IllegalArgumentException; returning normally
		// fails the test.
		try
		{
			LiveStreamTranscoder.isTranscoderAvailable();
			fail("the platform check passed");
		}
		catch (IllegalArgumentException e)
		{
		}

		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("transcoder-live");
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		((ApplicationInstance)appInstance).addLiveStreamTranscoderListener(new ILiveStreamTranscoderNotify()
		{
			public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
			{
				events.add("create");
			}
			public void onLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
			{
				events.add("init");
			}
			public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
			{
				events.add("destroy");
			}
		});
		MediaStreamMap streams = appInstance.getStreams();
		// A clientless stream under the next free index is the stream handed to the factory.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		assertNotNull(stream);
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		// With the platform check failing, the factory returns null, and the listener list staying
		// empty shows that none of the create, init or destroy callbacks was reached.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		assertTrue(events.isEmpty());
	}

	@Test(timeout = 5000)
	public void packetSorterOrdersRenditionsByTime() throws Exception
	{
		final List<Long> sent = Collections.synchronizedList(new ArrayList<Long>());
		ITranscoderWorkerSorterSender sender = new ITranscoderWorkerSorterSender()
		{
			public void addSorterPacket(TranscoderPacketSorterHolder holder)
			{
				// One long carries both timecode and type: audio (8) at 150 gives 1500, video (9)
				// at 150 gives 1501, video at 200 gives 2001, data (18) at 180 gives 1802.
				sent.add(holder.packetTimecode * 10 + holder.packetType % 8);
			}
		};
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		// With a 100 ms buffer, a packet goes out only once the submitted timecodes pass it by the
		// buffer size.
		sorter.setBufferSize(100);
		sorter.setFlushInterval(10);
		// As a daemon, the sorter thread can't keep the JVM running if the test fails before
		// shutdown.
		sorter.setDaemon(true);
		sorter.start();

		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(sender, 9, 200));
		sorter.addAudioPacket("360p", new TranscoderPacketSorterHolder(sender, 8, 150));
		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(sender, 9, 150));
		sorter.addDataPacket("360p", new TranscoderPacketSorterHolder(sender, 18, 180));
		// The video submit at 250 releases only the two packets at 150 and holds video 200 and
		// data 180.
		sorter.addVideoSubmitTimecode(250);
		waitFor(sent, 2);
		// The pause gives any packet released too early time to arrive before the list is checked.
		Thread.sleep(50);
		assertEquals("only packets a buffer behind the source go, same times in arrival order", List.of(1500L, 1501L), new ArrayList<Long>(sent));

		sorter.addAudioSubmitTimecode(400);
		// Raising audio to 400 and data to 300 releases data 180 and video 200, as 1802 then 2001.
		sorter.addDataSubmitTimecode(300);
		waitFor(sent, 4);
		sorter.addVideoPacket("360p", new TranscoderPacketSorterHolder(sender, 9, 900));
		// Shutdown sends what is still held, so the video at 900, which no submit timecode covers,
		// comes out last as 9001.
		sorter.shutdown();
		sorter.join(2000);
		assertFalse(sorter.isAlive());
		assertEquals(List.of(1500L, 1501L, 1802L, 2001L, 9001L), new ArrayList<Long>(sent));
	}

	@Test
	public void bitrateCalculatorMeasuresTheFirstTenSeconds()
	{
		TranscoderSessionBitrateCalculator calculator = new TranscoderSessionBitrateCalculator();
		calculator.init(null, new TranscoderStream());
		// Packets arrive every 100 ms from 1000 to 12000, and calculating stays true only while
		// the timecode is under 11000, ten seconds after the first packet.
		for (long tc = 1000; tc <= 12000; tc += 100)
		{
			calculator.handlePacket(null, packet(18, 300, tc));
			calculator.handlePacket(null, packet(9, 5000, tc));
			calculator.handlePacket(null, packet(8, 1000, tc));
			assertEquals(tc < 11000, calculator.isCalculating());
		}
		// 5000 video bytes per 100 ms is 50,000 bytes/s, or 400,000 bits/s, which is 400 kbps;
		// 1000 audio bytes give 80 kbps; the data packets count toward neither.
		assertEquals("kbps", 400, calculator.getVideoBitrate());
		assertEquals(80, calculator.getAudioBitrate());
	}

	@Test
	public void metadataAfterAMethodNameKeepsItsProperties() throws Exception
	{
		// a method name, then the data type (both hidden names, here as the code hands them back), then the properties
		AMFDataObj properties = new AMFDataObj();
		properties.put("duration", 12.0);
		AMFDataList list = new AMFDataList();
		list.add("");
		list.add("");
		list.add(properties);
		byte[] bytes = list.serialize();
		AMFPacket packet = new AMFPacket(18, 1, bytes.length);
		packet.addData(bytes, 0, bytes.length);

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("360p");
		destination.addVideo().setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		destination.addAudio().setCodec(TranscoderStream.TRANSCODING_PASSTHROUGH);
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(null, destination);
		sessionDestination.updateOnMetadata(packet, 100, false);
		// The metadata waiting to be sent sits in a private field, read back through reflection.
		Field pending = TranscoderSessionDestination.class.getDeclaredField("pendingMetadata");
		pending.setAccessible(true);
		AMFDataList sent = (AMFDataList)pending.get(sessionDestination);
		assertEquals(3, sent.size());
		AMFDataObj sentProperties = (AMFDataObj)sent.get(2);
		assertEquals(12.0, sentProperties.getDouble("duration"), 0);
		assertTrue("the codec config list (its name is hidden) joins the sent properties", sentProperties.get("") instanceof AMFDataArray);
	}

	private static AMFPacket packet(int type, int size, long tc)
	{
		AMFPacket packet = new AMFPacket(type, 1, size);
		packet.setAbsTimecode(tc);
		return packet;
	}

	private static void waitFor(List<Long> sent, int count) throws InterruptedException
	{
		// Polls for up to about two seconds (200 × 10 ms) and returns either way, so the assertion
		// that follows catches a shortfall.
		for (int i = 0; i < 200 && sent.size() < count; i++)
			Thread.sleep(10);
	}
}
