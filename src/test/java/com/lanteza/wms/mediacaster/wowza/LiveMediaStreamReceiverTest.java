/*
 * Acquires a LiveMediaStreamReceiver for an RTMP URL from the instance's stream map, and checks
 * that its stream is published under that URL. It also checks the URL decoding and the edge name
 * mapping that MediaStreamMediaCasterUtils does for the same application.
 */
package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import org.junit.Test;

// peer RTMP pull and the edge's name mapping (part 013)
public class LiveMediaStreamReceiverTest
{
	// the receiver, made by the application's MediaCasterStreamMap, publishes its live stream under the caster's name; the
	// origin URL stops in LiveMediaStreamURL.decodeURL, which splits the URL list by a hidden separator and so finds no host, and
	// part 013's name mapping (MediaStreamMediaCasterUtils) leaves names unmapped and finds no origin for the same reasons
	@Test(timeout = 10000)
	public void peerPullAndEdgeMapping() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		// Port 1 on loopback; acquiring and publishing don't wait for a connection.
		String url = "rtmp://127.0.0.1:1/live/_definst_/cam";
		MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
		MediaCasterStreamItem item = streams.acquire(url, new MediaCasterItem("liverepeater", LiveMediaStreamReceiver.class.getName(), "live"));
		LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)item.getMediaCaster();
		// The receiver's stream and the instance's stream under the URL are the same object.
		assertSame(receiver.getStream(), appInstance.getStreams().getStream(url));
		assertNull(LiveMediaStreamURL.decodeURL(url));

		assertNull(MediaStreamMediaCasterUtils.getRepeaterOriginURLs("rtmp://127.0.0.1:1/live", appInstance, "cam"));
		// With a null second argument, the stream name comes back unchanged.
		assertEquals("cam", MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, "cam"));
		// Shutting the map down releases the receiver.
		streams.shutdown(true);
	}
}
