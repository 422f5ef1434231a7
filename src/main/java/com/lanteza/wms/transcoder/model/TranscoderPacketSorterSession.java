/*
 * A thread that collects packets from several encoders and releases them in timecode order once
 * the source has moved far enough ahead. One lock guards the pending list, the submit watermark
 * and the running flag. Callers start the thread, report source timecodes and add packets from any
 * thread, and call shutdown last.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the packets that the encoders of all renditions send out in time order before they are published.
 * Packets wait until the source has been submitted bufferSize ms past their time (the submit watermark, the
 * newest source timecode of any kind), and are then handed back to their encoders, oldest first, every
 * flushInterval ms. On shutdown all waiting packets go.
 */
public class TranscoderPacketSorterSession extends Thread
{
	private Object lock = new Object();
	private List<TranscoderPacketSorterHolder> pending = new ArrayList<TranscoderPacketSorterHolder>();
	/**
	 * -1 until a timecode is submitted: with the default 750 the watermark is -751, so no packet
	 * at timecode 0 or later leaves before then.
	 */
	private long submitTimecode = -1;
	private int bufferSize = 750;
	private int flushInterval = 75;
	private String sorterName = null;
	private boolean running = true;

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	private void addSubmitTimecode(long timecode)
	{
		synchronized (lock)
		{
			// The watermark only moves forward; a timecode older than the newest seen from any
			// track is ignored.
			if (timecode > submitTimecode)
				submitTimecode = timecode;
		}
	}

	public void addVideoSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		addSubmitTimecode(timecode);
	}

	/**
	 * Adds a packet after the waiting packets of the same or an earlier time.
	 */
	private void addPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			int index = pending.size();
			// Scanning from the end puts a packet after all packets of equal time, which keeps
			// their arrival order. Inserting 200 into 100, 200, 300 lands at index 2, and a packet
			// that arrives in order costs one comparison.
			while (index > 0 && pending.get(index - 1).packetTimecode > holder.packetTimecode)
				index--;
			pending.add(index, holder);
		}
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addAudioPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder holder)
	{
		addPacket(holder);
	}

	/**
	 * Hands back the packets up to the watermark (all of them if flushAll), oldest first.
	 */
	private void flush(boolean flushAll)
	{
		List<TranscoderPacketSorterHolder> ready = new ArrayList<TranscoderPacketSorterHolder>();
		synchronized (lock)
		{
			// With submitTimecode 2000 and bufferSize 750 the cutoff is 1250: a packet at 1200
			// leaves and one at 1300 waits. The list is sorted, so stopping at the first later
			// packet is enough.
			long watermark = submitTimecode - bufferSize;
			while (pending.size() > 0 && (flushAll || pending.get(0).packetTimecode <= watermark))
				ready.add(pending.remove(0));
		}
		// Senders are called after the lock is released, so adding packets is not blocked while
		// they work.
		for (TranscoderPacketSorterHolder holder : ready)
			holder.sender.addSorterPacket(holder);
	}

	public void run()
	{
		while (true)
		{
			boolean doRun;
			synchronized (lock)
			{
				doRun = running;
			}
			if (!doRun)
				break;
			try
			{
				flush(false);
				// The interrupt from shutdown cuts this sleep short, and the loop then sees
				// running false.
				Thread.sleep(flushInterval);
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				// Other failures are logged, and the loop keeps running.
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).error("TranscoderPacketSorterSession.run[" + sorterName + "]: " + e.toString());
			}
		}
		// After shutdown, every packet still waiting is handed back whatever the watermark.
		flush(true);
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
		interrupt();
	}
}
