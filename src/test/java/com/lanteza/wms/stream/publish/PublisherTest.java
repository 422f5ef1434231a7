package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.live.MediaStreamLive;

import org.junit.Test;

/**
 * Publishing from the server. Packets pushed into the published live stream stop at the licence check in LiveReceiver.addAudioData;
 * Stream.createInstance stops in VHost.getApplication (VHost.applicationExists joins home path and name with a hidden separator)
 * and then in Publisher.publish (hidden default stream type), so the channel is driven behind that point with a publisher of the
 * application instance.
 */
public class PublisherTest
{
	@Test(timeout = 10000)
	public void publisherPublishesALiveStreamOfTheInstance() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-publish");
		Publisher publisher = Publisher.createInstance(appInstance);
		assertTrue(((com.lanteza.wms.application.ApplicationInstance)appInstance).getPublishers().contains(publisher));
		publisher.setStreamType("live");
		publisher.publish("channel");
		IMediaStream stream = appInstance.getStreams().getStream("channel");
		assertTrue(stream instanceof MediaStreamLive);
		assertSame(stream, publisher.getStream());
		publisher.unpublish();
		publisher.close();
		assertNull(appInstance.getStreams().getStream("channel"));
		assertFalse(((com.lanteza.wms.application.ApplicationInstance)appInstance).getPublishers().contains(publisher));
	}

	// a feeder that comes while another thread closes the publisher finds the stream gone, once it has the publisher's lock
	@Test(timeout = 10000)
	public void feederWaitingOnCloseFindsTheStreamGone() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-publish");
		final Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("feed");
		final Throwable[] failed = {null};
		final Thread feeder = new Thread()
		{
			public void run()
			{
				try
				{
					publisher.addVideoData(new byte[] {0x17, 0}, 0);
				}
				catch (Throwable t)
				{
					failed[0] = t;
				}
			}
		};
		publisher.getStream().addClientListener(new IMediaStreamActionNotify()
		{
			public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
			{
				// publish holds the publisher's lock here: the feeder waits for it, then this thread closes
				feeder.start();
				while (feeder.getState() != Thread.State.BLOCKED)
					Thread.yield();
				publisher.close();
			}

			public void onPlay(IMediaStream stream, String streamName, double seekTime, double length, int playTransition) {}
			public void onPause(IMediaStream stream, boolean isPause, long pauseTime) {}
			public void onSeek(IMediaStream stream, double seekTime) {}
			public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) {}
			public void onStop(IMediaStream stream) {}
		});
		publisher.publish("feed");
		feeder.join();
		assertNull(failed[0]);
	}

	@Test(timeout = 10000)
	public void channelPlaysItsItemsInTurn() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.detachedAppInstance("files2-publish");
		Stream channel = new Stream();
		channel.publisher = Publisher.createInstance(appInstance);
		channel.publisher.setStreamType("live");
		channel.publisher.publish("channel2");
		channel.play("cam", -1, 5, true);
		channel.play("clip", 0, -1, false);
		channel.tick();
		assertTrue(channel.provider instanceof PublishingProviderLive);
		assertEquals(5000, channel.provider.getDuration());
		channel.play("other", -1, -1, true);
		assertNull(channel.provider);
		assertEquals(1, channel.playlist.size());
		channel.tick();
		assertTrue(channel.provider instanceof PublishingProviderLive);
		channel.closeAndWait();

		// an item whose provider fails while playing is closed by the channel's loop
		final boolean[] closed = {false};
		Stream failing = new Stream();
		failing.publisher = channel.publisher;
		failing.provider = new PublishingProviderLive(failing.publisher, 0, "cam")
		{
			public boolean play(Publisher publisher)
			{
				throw new IllegalStateException();
			}

			public void close()
			{
				closed[0] = true;
			}
		};
		failing.thread = new Thread(failing);
		failing.thread.start();
		for (int i = 0; i < 100 && !closed[0]; i++)
			Thread.sleep(20);
		assertTrue(closed[0]);
		assertNull(failing.provider);
		failing.closeAndWait();
	}
}
