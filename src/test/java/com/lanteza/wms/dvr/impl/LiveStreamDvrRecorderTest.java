/*
 * Drives LiveStreamDvrRecorder in two ways. The first calls startChunk, addToChunk and endChunk
 * directly, with a manager stub that captures the data group handed to storeChunks. The second
 * feeds audio and data packets through DvrPacketHandler, resets the stream, and then sends a data
 * packet with a lower timecode. Each data timecode is logged as it reaches addToChunk, so a packet
 * dropped after the reset would show up as a missing entry.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	@Test
	public void endChunkHandsCollectedDataPacketsToTheStore() throws Exception
	{
		// A one-slot array lets the anonymous stub hand the data group back to the test.
		final DvrPacketHolder[] stored = new DvrPacketHolder[1];
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder()
		{
			{
				// The instance initializer swaps in this manager before any chunk call, so
				// storeChunks lands here, and isRecording always reports true.
				dvrManager = new DvrLiveStreamManager()
				{
					public boolean isRecording()
					{
						return true;
					}

					public void storeChunks(int videoDuration, DvrPacketHolder videoData, int audioDuration, DvrPacketHolder audioData, int dataDuration, DvrPacketHolder dataData)
					{
						stored[0] = dataData;
					}
				};
			}
		};
		recorder.startChunk(1, 7, 10, 0);
		recorder.addToChunk(new DvrPacketHolder(new AMFPacket(18, 1, 0), 18, 0, false, 500, 45000));
		// The single type-18 holder added above must come back in the data group.
		recorder.endChunk(2000, 2000);
		assertNotNull(stored[0]);
		assertEquals(1, stored[0].getPacketCount());
	}

	@Test
	public void dataAfterAStreamResetIsRecordedWhenItsTimecodesStartLower() throws Exception
	{
		final List<Long> dataTimecodes = new ArrayList<Long>();
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder()
		{
			public void addToChunk(DvrPacketHolder holder)
			{
				if (holder.getType() == 18)
					dataTimecodes.add(holder.getPacketTimecode());
				super.addToChunk(holder);
			}
		};
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(recorder);
		handler.setAudioGroupCount(1);
		handler.setWaitForCodecTime(0);
		handler.initCapabilities(true, false, true);
		MediaStreamLive stream = new MediaStreamLive();
		// 0xAF then 1: an AAC audio body that is not a sequence header.
		handler.handlePacket(stream, packet(8, 0, (byte)0xAF, (byte)1));
		handler.handlePacket(stream, packet(8, 100, (byte)0xAF, (byte)1));
		handler.handlePacket(stream, packet(18, 1000, (byte)5));
		// After the reset, the next data packet's timecode of 500 is below the 1000 already seen,
		// and it still reaches addToChunk.
		handler.resetStream(stream);
		handler.handlePacket(stream, packet(18, 500, (byte)5));
		assertEquals("[1000, 500]", dataTimecodes.toString());
	}

	/**
	 * Builds a packet whose body is exactly the given bytes, with its absolute timecode set.
	 */
	private static AMFPacket packet(int type, long absTimecode, byte... data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setAbsTimecode(absTimecode);
		return packet;
	}
}
