/*
 * Records a published stream: ModuleCore.publish on an instance whose stream type is record yields
 * a MediaStreamRecord, and audio is then fed in pieces the way a request processor hands it over.
 * Each packet is declared with setAudioSize and setAudioTC and opened with startAudioPacket, and
 * getAudioMissing reports how many bytes are still owed.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;

import org.junit.Test;

/**
 * Recording a published stream: ModuleCore.publish on a stream of the record type, packets fed the way RequestProcessData feeds
 * them. The file extension is not split off the name (ModuleUtils.decodeStreamExtension, hidden separator), so MediaWriterFactory
 * finds no writer; with a writer, MediaStreamRecordWriter.run stops reading its queue items (all kept under one hidden key).
 */
public class MediaStreamRecordTest
{
	@Test(timeout = 10000)
	public void publishedPacketsAreGatheredForTheWriter() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-record");
		appInstance.setStreamType("record");
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		RequestFunction function = new RequestFunction();
		function.setSrc(1);
		AMFDataList params = new AMFDataList();
		params.add("publish");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add("rec");
		ModuleCore.publish(client, function, params);
		assertTrue(stream instanceof MediaStreamRecord);

		for (int i = 0; i < 3; i++)
		{
			stream.setAudioSize(6);
			stream.setAudioTC(i * 26);
			stream.startAudioPacket();
			// Only the first 4 bytes of the array are taken, so 2 of the declared 6 are still
			// missing.
			stream.addAudioData(new byte[] {0x2F, 1, 2, 3, 4, 5}, 0, 4);
			assertEquals(2, ((MediaStreamRecord)stream).getAudioMissing());
			stream.addAudioData(new byte[] {4, 5}, 0, 2);
			// The last 2 bytes complete the packet, and the count reads the full size of 6 again,
			// ready for the next packet.
			assertEquals(6, ((MediaStreamRecord)stream).getAudioMissing());
		}
		// After three packets, the codec id taken from the packets' leading byte is 2.
		assertEquals(2, stream.getPublishAudioCodecId());
	}
}
