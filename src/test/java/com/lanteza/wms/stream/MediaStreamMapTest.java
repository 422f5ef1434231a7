/*
 * Tests the per-application stream registry on one shared application instance from appInstance().
 * That instance declares three stream types (a live one with a play class, one with only a base
 * class, one naming a class that does not exist) and one Cupertino packetizer type; client()
 * attaches connected clients to it. The tests create streams by index and by type and look them up
 * by client, index and name. They also check listener events, property copying, publish notices
 * and broadcasts, packetizers and name groups. Because the instance is shared, each test removes
 * the streams, listeners, properties and groups it adds.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

public class MediaStreamMapTest
{
	/**
	 * The application instance of a started VHost, built as Server.startVHost and VHost.getApplication build it; its
	 * stream types are loaded by StreamUtils.loadConfigFile, which VHost.loadConfigFiles reaches only through a hidden path.
	 * Made again when a server stop (another test) has shut the VHost down.
	 */
	public static synchronized IApplicationInstance appInstance() throws Exception
	{
		// The third type's BaseClass cannot be loaded, which is what makes
		// MediaStreamFactory.createStream return null for "s2bad" in the registry test. "s2plain"
		// has no PlayClass element.
		IApplicationInstance appInstance = StreamingHost.appInstance("stream2", "app", "<Root><Streams><Stream><Name>s2live</Name><BaseClass>" + MediaStreamLive.class.getName()
				+ "</BaseClass><PlayClass>" + MediaStreamLivePlay.class.getName() + "</PlayClass></Stream>"
				+ "<Stream><Name>s2plain</Name><BaseClass>" + MediaStreamDisconnected.class.getName() + "</BaseClass></Stream>"
				+ "<Stream><Name>s2bad</Name><BaseClass>no.such.Stream</BaseClass></Stream></Streams></Root>", "<Root><LiveStreamPacketizers><LiveStreamPacketizer><Name>s2cupertino</Name><BaseClass>"
				+ LiveStreamPacketizerCupertino.class.getName() + "</BaseClass></LiveStreamPacketizer></LiveStreamPacketizers></Root>");
		// Reset on every call so that getStream(client, index, true) builds a MediaStreamLive with
		// a MediaStreamLivePlay player, whatever type an earlier test left set.
		appInstance.setStreamType("s2live");
		return appInstance;
	}

	/** A client of the application instance, as ModuleConnect.connect joins it; connected as it is behind the licence step. */
	public static Client client() throws Exception
	{
		IApplicationInstance ai = appInstance();
		Client client = (Client)ai.getVHost().getClient(-1, true);
		// The client is bound to the instance before it is marked connected.
		client.init(ai);
		// The connected flag decides who receives publish notices and broadcasts; the publish test
		// turns it off for one client to show that disconnected players get nothing.
		client.setIsConnected(true);
		return client;
	}

	static int pending(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the client's queued responses into a throwaway buffer and returns the count. The
		// tests rely on it draining the queue, so a later call returns 0 when nothing new was
		// queued.
		return client.getRespFunctions().output(out, 128);
	}

	@Test
	public void registryCreatesTypedStreamsWithPlayersIndexesNamesAndRemoves() throws Exception
	{
		MediaStreamMap map = appInstance().getStreams();
		final List<String> events = new ArrayList<String>();
		// Records each create and destroy with the stream's src, so the order of events can be
		// checked as one string.
		IMediaStreamNotify notify = new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				events.add("create" + stream.getSrc());
			}

			public void onMediaStreamDestroy(IMediaStream stream)
			{
				events.add("destroy" + stream.getSrc());
			}
		};
		map.addMediaStreamListener(notify);
		try
		{
			Client client = client();
			// The index is free for this client; passing true to getStream creates the stream
			// there with the instance's current type.
			int index = map.getNextStreamIndex(client);
			IMediaStream stream = map.getStream(client, index, true);
			assertTrue(stream instanceof MediaStreamLive);
			assertTrue(stream.getPlayer() instanceof MediaStreamLivePlay);
			assertSame(stream, stream.getPlayer().getParent());
			assertEquals("s2live", stream.getStreamType());
			assertSame(client, stream.getClient());
			// Without the create flag the same object comes back, so the stream is registered
			// under client and index.
			assertSame(stream, map.getStream(client, index));

			// Naming the stream indexes it by name and adds it to the publish names.
			stream.setName("pub1");
			assertSame(stream, map.getStream("pub1"));
			assertTrue(map.getPublishStreamNames().contains("pub1"));

			// A clientless stream is made with an explicit type and a map-wide index, and has no
			// client.
			IMediaStream clientless = map.getStreamClientless(map.getNextStreamIndex(), "s2live");
			assertNull(clientless.getClient());
			// Both an unloadable class and an undefined type give null rather than an exception.
			assertNull(MediaStreamFactory.createStream("s2bad", map, 1));
			assertNull(MediaStreamFactory.createStream("s2none", map, 1));

			// Removing by client and index also drops the name entry and fires destroy for this
			// stream only. The clientless stream's destroy comes later, which is why the expected
			// string holds just three events.
			map.removeStream(client, index);
			assertNull(map.getStream(client, index));
			assertNull(map.getStream("pub1"));
			assertEquals("[create" + index + ", create" + clientless.getSrc() + ", destroy" + index + "]", events.toString());
			// The clientless stream can be removed by src alone.
			map.removeStream(clientless.getSrc());
			assertFalse(map.getStreams().contains(clientless));
		}
		finally
		{
			// Removed in finally so tests that run later on the shared instance do not add events
			// to this list.
			map.removeMediaStreamListener(notify);
		}
	}

	// a new stream takes a copy of its application instance's stream properties, those set to null among them
	@Test
	public void streamsCopyTheInstancesStreamPropertiesNullsIncluded() throws Exception
	{
		IApplicationInstance ai = appInstance();
		MediaStreamMap map = ai.getStreams();
		// A property whose value is null is still expected to appear as a key in the new stream's
		// copy.
		ai.getStreamProperties().setProperty("s2unset", null);
		ai.getStreamProperties().setProperty("s2set", "on");
		try
		{
			IMediaStream stream = map.getStreamClientless(map.getNextStreamIndex(), "s2live");
			assertEquals("on", stream.getProperties().getPropertyStr("s2set"));
			assertTrue(stream.getProperties().containsKey("s2unset"));
			map.removeStream(stream.getSrc());
		}
		finally
		{
			// Both keys are removed even when an assertion fails, so later streams on the shared
			// instance do not inherit them.
			ai.getStreamProperties().remove("s2unset");
			ai.getStreamProperties().remove("s2set");
		}
	}

	@Test
	public void publishNoticesAndBroadcastsReachOnlyConnectedPlayersOfThatName() throws Exception
	{
		MediaStreamMap map = appInstance().getStreams();
		Client pubClient = client();
		Client playClient = client();
		Client goneClient = client();
		// Three clients of one instance: a publisher, a connected player and a player that is no
		// longer connected.
		goneClient.setIsConnected(false);
		IMediaStream pub = map.getStream(pubClient, map.getNextStreamIndex(pubClient), true);
		pub.setName("fan1");
		IMediaStream play = map.getStream(playClient, map.getNextStreamIndex(playClient), true);
		// setPlay comes before setName, so the stream is a player rather than a publisher when it
		// takes the name "fan1".
		play.setPlay(true);
		play.setName("fan1");
		IMediaStream gone = map.getStream(goneClient, map.getNextStreamIndex(goneClient), true);
		gone.setPlay(true);
		gone.setName("fan1");
		// Drains anything queued while the streams were set up, so the checks below see only the
		// notices.
		pending(playClient);

		map.notifyPlayPublish(pub);
		assertTrue(pending(playClient) > 0);
		map.notifyPlayUnpublish(pub);
		assertTrue(pending(playClient) > 0);
		IMediaStream other = map.getStreamClientless(map.getNextStreamIndex(), "s2plain");
		((MediaStream)other).setJustName("fan1");
		// An unpublish notice from a second stream that got the name through setJustName queues
		// nothing for the player.
		map.notifyPlayUnpublish(other);
		assertEquals(0, pending(playClient));

		// Both players use encoding 3, and the broadcast's encoding is expected to follow them.
		playClient.setObjectEncoding(3);
		goneClient.setObjectEncoding(3);
		assertEquals(3, map.broadcastGetObjectEncoding(pub));
		map.broadcasePlayMessage(pub, 5, ByteBuffer.wrap(new byte[] {2, 0, 1, 'a'}), 0);
		// Only the connected player of that name receives the broadcast; the publisher and the
		// disconnected player get nothing.
		assertTrue(pending(playClient) > 0);
		assertEquals(0, pending(pubClient) + pending(goneClient));
		for (IMediaStream stream : new IMediaStream[] {pub, play, gone})
			map.removeStream(stream.getClient(), stream.getSrc());
		map.removeStream(other.getSrc());
	}

	@Test
	public void packetizersAreMadePerStreamAndNameGroupsIndexTheirNames() throws Exception
	{
		MediaStreamMap map = appInstance().getStreams();
		// With create true, a packetizer of the class in the "s2cupertino" definition is made for
		// stream "pk1" and starts active.
		ILiveStreamPacketizer packetizer = map.getLiveStreamPacketizer("pk1", "s2cupertino", true);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
		assertTrue(packetizer.isActive());
		assertSame(packetizer, map.getLiveStreamPacketizer("pk1", "s2cupertino", false));
		// A lookup without create finds nothing for another stream, and an unknown type gives null
		// even with create.
		assertNull(map.getLiveStreamPacketizer("pk2", "s2cupertino", false));
		assertNull(map.getLiveStreamPacketizer("pk1", "s2none", true));
		// Removal returns the packetizer and deactivates it.
		assertSame(packetizer, map.removeLiveStreamPacketizer("pk1", "s2cupertino"));
		assertFalse(packetizer.isActive());
		assertNull(map.getLiveStreamPacketizer("pk1", "s2cupertino", false));

		// a packetizer whose stream stops sending is removed on the idle check after its timeout
		LiveStreamPacketizerBase idle = (LiveStreamPacketizerBase)map.getLiveStreamPacketizer("pk3", "s2cupertino", true);
		// Sixty seconds ahead of the clock.
		long now = System.currentTimeMillis() + 60000;
		// touched ahead of the clock, so the vhost's idle workers find no timeout while the test steps the time itself
		idle.touch(now);
		idle.setStreamTimeout(100);
		// Checked at the touch time itself, so no time has passed and it stays.
		idle.onIdle(now);
		idle.touch(now + 1000);
		// 1050 − 1000 = 50 ms since the last touch, under the 100 ms timeout, so it stays active.
		idle.onIdle(now + 1050);
		assertTrue(idle.isActive());
		// 1400 − 1000 = 400 ms exceeds 100 ms, so the idle check deactivates the packetizer and
		// removes it from the map.
		idle.onIdle(now + 1400);
		assertFalse(idle.isActive());
		assertNull(map.getLiveStreamPacketizer("pk3", "s2cupertino", false));

		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName("abr");
		group.add("abr_low");
		group.add("abr_high");
		map.addNameGroup(group);
		// Adding the group assigns it a positive id and indexes it by each member name and by its
		// group name.
		assertTrue(group.getId() > 0);
		assertTrue(map.getNameGroups("abr_high").contains(group));
		assertSame(group, map.getNameGroupByGroupName("abr"));
		MediaStreamMapGroup again = new MediaStreamMapGroup();
		again.setName("abr");
		again.add("abr_low");
		again.add("abr_high");
		// A second group with the same name and members replaces the first, leaving one group per
		// name.
		map.addNameGroup(again);
		assertEquals(1, map.getNameGroups("abr_low").size());
		assertTrue(map.getNameGroups("abr_low").contains(again));
		// Removal by id returns the group, and the lookups then give null, not empty lists.
		assertSame(again, map.removeNameGroup((int)again.getId()));
		assertNull(map.getNameGroups("abr_low"));
		assertNull(map.getNameGroupByGroupName("abr"));
	}
}
