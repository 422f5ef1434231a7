/*
 * Runs a playlist channel on its own daemon thread: createInstance publishes the stream and starts
 * run, which calls tick every INTERVAL ms. Callers change the list through the synchronized play,
 * and tick, also synchronized, opens one provider per item and drops it when its play returns
 * false. The provider, the index and the time offset are shared between the caller and the thread,
 * and they are touched only under the stream's monitor. closeAndWait ends the loop before the
 * publisher is closed.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side stream that plays a list of items one after the other into one live stream, as a
 * channel: a file item (start 0 or more) is read in real time from start for length seconds (to
 * its end when length is negative), a live item (start -1, or -2 when such a live stream exists)
 * is re-published. Timecodes run on from item to item, and with repeat the list starts over.
 */
public class Stream implements Runnable
{
	static final int INTERVAL = 50;

	String name = null;
	Publisher publisher = null;
	List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	int currentIndex = -1;
	IPublishingProvider provider = null;
	/**
	 * Passed to each new provider; whenever a provider closes, it is set from the publisher's
	 * highest timecode.
	 */
	long timeOffset = 0;
	boolean repeat = false;
	boolean running = true;
	Thread thread = null;

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Stream stream = new Stream();
		stream.name = name;
		stream.publisher = Publisher.createInstance(vhost, applicationName);
		stream.publisher.publish(name);
		stream.thread = new Thread(stream, "Stream-" + name);
		stream.thread.setDaemon(true);
		stream.thread.start();
		return stream;
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/**
	 * Adds an item; with reset the list is replaced and the new item plays at once.
	 */
	public synchronized void play(String itemName, int start, int length, boolean reset)
	{
		if (reset)
		{
			playlist.clear();
			currentIndex = -1;
			closeProvider();
		}
		// The last argument is the item's position, counted before the add: 0 for the first item
		// after a reset.
		playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
	}

	private final void closeProvider()
	{
		if (provider != null)
		{
			provider.close();
			provider = null;
			// The next item carries on after the last timecode written, whether this item ended,
			// failed or was cut short by a reset.
			timeOffset = publisher.getMaxTimecode();
		}
	}

	private final IPublishingProvider openItem(PlaylistItem item)
	{
		// Start -2 falls back to a file when the application instance has no stream of that name;
		// a start of 0 or more always reads a file.
		boolean isLive = item.getStart() == -1 || (item.getStart() == -2 && publisher.getAppInstance().getStreams().getStream(item.getName()) != null);
		IPublishingProvider itemProvider = null;
		if (isLive)
			itemProvider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		else
		{
			itemProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			// Start and length are in seconds: start 30 and length 10 seek to 30000 ms and set
			// 10000 ms. A length of 0 or less sets no duration, so the item plays to its end.
			if (item.getStart() > 0)
				itemProvider.seek(item.getStart() * 1000L);
		}
		if (item.getLength() > 0)
			itemProvider.setDuration(item.getLength() * 1000L);
		return itemProvider;
	}

	/**
	 * One step of the channel: opens the next item when none is playing, pushes what is due and
	 * moves on when the item is done.
	 */
	synchronized void tick()
	{
		if (provider == null)
		{
			int nextIndex = currentIndex + 1;
			// With repeat, running past the last item wraps to 0: three items with currentIndex 2
			// give nextIndex 0. An empty list stays idle either way.
			if (nextIndex >= playlist.size() && repeat)
				nextIndex = 0;
			// Without repeat the provider stays null, so every later tick checks again and plays
			// an item added afterwards.
			if (nextIndex >= playlist.size())
				return;
			currentIndex = nextIndex;
			provider = openItem(playlist.get(currentIndex));
		}
		// A false return means the item is done; closing the provider here makes the next tick
		// advance.
		if (!provider.play(publisher))
			closeProvider();
	}

	public void run()
	{
		while (running)
		{
			try
			{
				tick();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Stream.class).error("Stream.run[" + name + "]: " + e.toString());
				synchronized(this)
				{
					// Dropping the failing item moves the channel on instead of retrying it on
					// every tick.
					closeProvider();
				}
			}
			try
			{
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException e)
			{
				// The interrupt from closeAndWait lands here and ends the loop.
				break;
			}
		}
	}

	/**
	 * Stops the channel, waits for its thread and closes the publisher.
	 */
	public void closeAndWait()
	{
		// The interrupt wakes the sleeping thread, and join waits until no tick can still run, so
		// the provider and the publisher close only after the thread is gone.
		running = false;
		if (thread != null)
		{
			thread.interrupt();
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized(this)
		{
			closeProvider();
		}
		publisher.unpublish();
		publisher.close();
	}
}
