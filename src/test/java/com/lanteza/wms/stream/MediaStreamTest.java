/*
 * Checks status messages, data sends, callbacks and action listeners on streams built with
 * MediaStreamMapTest's helpers, reading what reaches each client as ISO-8859-1 text.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	static String output(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empties the client's queue as it reads, so calling it twice in a row gives "" the second
		// time.
		client.getRespFunctions().output(out, 4096);
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void statusMessagesGoToTheStreamsClientQueuedOrWritten() throws Exception
	{
		Client client = MediaStreamMapTest.client();
		MediaStreamMap map = MediaStreamMapTest.appInstance().getStreams();
		IMediaStream stream = map.getStream(client, map.getNextStreamIndex(client), true);
		// Clears messages queued while the client and stream were set up.
		output(client);

		// sendStreamNotFound returns 0 and queues a message for the client that carries the stream
		// name.
		assertEquals(0, stream.sendStreamNotFound("missing1"));
		assertTrue(output(client).contains("missing1"));
		stream.sendPlayStart("start1", 0);
		stream.sendPauseNotify(0, "paused1");
		stream.sendUnpauseNotify(0, "paused1");
		stream.sendPlayReset("reset1");
		String queued = output(client);
		assertTrue(queued.length() > 0);
		assertEquals("", output(client));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// sendPlayStop writes straight to out and returns the bytes written; nothing is queued for
		// the client.
		int n = stream.sendPlayStop(out, 100, "stop1");
		assertEquals(out.size(), n);
		assertTrue(out.toString("ISO-8859-1").contains("stop1"));
		assertEquals("", output(client));
		map.removeStream(client, stream.getSrc());
	}

	@Test
	public void sendBroadcastsToPlayersAndSendDirectQueuesDataPackets() throws Exception
	{
		MediaStreamMap map = MediaStreamMapTest.appInstance().getStreams();
		Client pubClient = MediaStreamMapTest.client();
		Client playClient = MediaStreamMapTest.client();
		IMediaStream pub = map.getStream(pubClient, map.getNextStreamIndex(pubClient), true);
		pub.setName("call1");
		IMediaStream play = map.getStream(playClient, map.getNextStreamIndex(playClient), true);
		play.setPlay(true);
		play.setName("call1");
		output(playClient);

		pub.send("onCue", 7);
		String got = output(playClient);
		assertTrue(got.contains("onCue"));
		// Char 7 is the message type byte of the 12-byte chunk header: 18 for AMF0 data, and 15
		// for the AMF3 data sent next.
		assertEquals(18, got.charAt(7));
		pub.sendAMF3("onCue3");
		assertEquals(15, output(playClient).charAt(7));
		// send goes only to players of the name; the publisher's own client receives nothing.
		assertEquals("", output(pubClient));

		// a live stream's data packets stop at the licence step (LiveReceiver.addDataData); a plain stream takes them
		MediaStream plain = (MediaStream)map.getStreamClientless(map.getNextStreamIndex(), "s2plain");
		plain.sendDirectAMF3("onDirect3");
		plain.sendDirect("onDirect", "x");
		// sendDirect messages are held until processSendDirectMessages runs them.
		assertTrue(plain.isSendDirectMessages());
		plain.processSendDirectMessages();
		assertFalse(plain.isSendDirectMessages());
		assertEquals(18, plain.getDataType());
		assertEquals(11 + 4, plain.getDataSize());
		map.removeStream(plain.getSrc());
		map.removeStream(pubClient, pub.getSrc());
		map.removeStream(playClient, play.getSrc());
	}

	@Test
	public void callbacksAndActionListenersReachTheirHandlers() throws Exception
	{
		MediaStreamMap map = MediaStreamMapTest.appInstance().getStreams();
		Client client = MediaStreamMapTest.client();
		IMediaStream stream = map.getStream(client, map.getNextStreamIndex(client), true);
		final List<String> calls = new ArrayList<String>();
		// Callbacks are keyed by name; a type 18 message whose first item is "onCue" reaches this
		// one.
		stream.registerCallback("onCue", new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream s, RequestFunction function, AMFDataList params)
			{
				calls.add(params.getString(0) + params.getInt(1));
			}
		});
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("onCue"));
		message.add(new AMFDataItem(5));
		byte[] bytes = message.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(18);
		function.setSrc(stream.getSrc());
		function.setSize(bytes.length);
		function.addData(bytes, 0, bytes.length);
		// Dispatches the type 18 message to the stream named by src, which runs the registered
		// callback with the parsed list.
		RequestProcessFunctions.processFunctions(client.getVHost(), client, Collections.singletonList(function));
		assertEquals("[onCue5]", calls.toString());
		stream.unregisterCallback("onCue");
		// After unregisterCallback, handling the same message calls nothing.
		stream.handleCallback(function);
		assertEquals(1, calls.size());

		// Each proxy returns identity for equals, so removeClientListener can match it; every
		// other call records the method name.
		IMediaStreamActionNotify2 notify2 = (IMediaStreamActionNotify2)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IMediaStreamActionNotify2.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : calls.add(method.getName()));
		IMediaStreamActionNotify notify1 = (IMediaStreamActionNotify)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {IMediaStreamActionNotify.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : calls.add("1" + method.getName()));
		calls.clear();
		stream.addClientListener(notify2);
		stream.addClientListener(notify1);
		// notify2 receives onPlay, onPauseRaw and onMetaData; notify1 receives only onPlay and,
		// once notify2 is removed, onStop; onCodecInfoVideo reaches neither.
		stream.notifyActionPlay("n", 0, -1, 1);
		stream.notifyActionPauseRaw(true, 0);
		stream.notifyActionOnMetaData(null);
		stream.notifyActionOnCodecInfoVideo(null);
		stream.removeClientListener(notify2);
		stream.notifyActionStop();
		assertEquals("[onPlay, 1onPlay, onPauseRaw, onMetaData, 1onStop]", calls.toString());
		map.removeStream(client, stream.getSrc());
	}
}
