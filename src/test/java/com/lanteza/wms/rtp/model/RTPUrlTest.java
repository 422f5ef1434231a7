/*
 * Parses two RTSP urls with RTPUrl and checks how each part is split out. It then names an
 * RTPStream from the second url's id and resolves its application instance.
 */
package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;

import org.junit.Test;

// RTSP urls as RTSPCore.createRTSPStream hands them to an RTPStream
public class RTPUrlTest
{
	// app/instance/stream, app/stream (the default instance), a SETUP url with its track part, a query; an RTPStream named from
	// an app/stream url finds the application's instance
	@Test
	public void urlParts() throws Exception
	{
		RTPUrl url = new RTPUrl("rtsp://127.0.0.1:8554/live/_definst_/sub/cam.sdp?a=1", false);
		assertEquals("127.0.0.1", url.getHost());
		assertEquals("live", url.getAppName());
		assertEquals("_definst_", url.getAppInstanceName());
		// Everything after the instance segment, sub/cam.sdp, stays in the stream name; the query
		// is cut off and kept apart, and the url id drops it.
		assertEquals("sub/cam.sdp", url.getStreamName());
		assertEquals("a=1", url.getQueryStr());
		assertEquals("rtsp://127.0.0.1:8554/live/_definst_/sub/cam.sdp", url.getUrlId());

		// With true, the trailing trackID=1 segment is removed from both the stream name and the
		// url id.
		url = new RTPUrl("rtsp://127.0.0.1/live/cam/trackID=1", true);
		assertEquals("cam", url.getStreamName());
		assertEquals("rtsp://127.0.0.1/live/cam", url.getUrlId());

		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPSession session = new RTPSession("rtp2-url");
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), url.getUrlId());
		rtpStream.setSession(session);
		rtpStream.setAppName(url.getAppName());
		rtpStream.setAppInstanceName(url.getAppInstanceName());
		assertNotNull(rtpStream.getAppInstance());
		assertSame(appInstance.getApplication(), rtpStream.getAppInstance().getApplication());
	}
}
