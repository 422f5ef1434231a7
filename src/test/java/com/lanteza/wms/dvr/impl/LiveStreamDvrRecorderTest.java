package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;

import org.junit.Test;

public class LiveStreamDvrRecorderTest
{
	@Test
	public void endChunkHandsCollectedDataPacketsToTheStore() throws Exception
	{
		final DvrPacketHolder[] stored = new DvrPacketHolder[1];
		LiveStreamDvrRecorder recorder = new LiveStreamDvrRecorder()
		{
			{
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
		recorder.endChunk(2000, 2000);
		assertNotNull(stored[0]);
		assertEquals(1, stored[0].getPacketCount());
	}
}
