package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.mediacaster.MediaCasterStreamMapTest;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.util.RTPUtils;

import org.junit.Test;

// RTP and TS ingest: the RTP media caster made by the application's MediaCasterStreamMap
public class RTPMediaCasterTest
{
	// the caster's session-description provider is a class named by a hidden default (RTPMediaCaster.loadDataProvider
	// finds none, so getStreamInfo gives nothing). The basic provider, made as that default would make it, writes the SDP of a
	// UDP source URL; openRTPSession then stops in RTPUtils.decodeStreamInfo, whose line split uses a hidden separator, before
	// any RTP session or stream is made. The reconnect that finds no description ends, and the watchdog runs again
	@Test(timeout = 10000)
	public void rtpIngestSession() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
		MediaCasterStreamItem item = streams.acquire("udp://127.0.0.1:10000", new MediaCasterItem("rtp", RTPMediaCaster.class.getName(), "live"));
		RTPMediaCaster caster = (RTPMediaCaster)item.getMediaCaster();
		assertNull(caster.getStreamInfo("udp://127.0.0.1:10000", 1));

		RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
		provider.init(caster);
		RTPSessionDescriptionData data = provider.getSessionDescriptionData(appInstance, "udp://127.0.0.1:10000", 0, null, caster);
		assertTrue(data.getSessionDescriptionData(), data.getSessionDescriptionData().contains("127.0.0.1\n") && data.getSessionDescriptionData().contains("10000"));
		assertTrue(data.isSinglePort());

		RTPContext context = appInstance.getVHost().getRTPContext();
		int sessions = context.getSessions().getSessionList().size();
		try
		{
			caster.openRTPSession(data);
			fail();
		}
		catch (StringIndexOutOfBoundsException e)
		{
			boolean inDecode = false;
			for (StackTraceElement frame : e.getStackTrace())
				inDecode |= frame.getClassName().equals(RTPUtils.class.getName()) && frame.getMethodName().equals("decodeStreamInfo");
			assertTrue(inDecode);
		}
		assertEquals(sessions, context.getSessions().getSessionList().size());
		assertNull(caster.getStream());
		MediaCasterStreamMapTest.awaitWatchdog(caster);
		streams.shutdown(true);
	}
}
