/*
 * Queues data-channel work for one transcoder destination and drains it on a worker run. Sorter
 * holders, pass-through data packets and onMetaData packets or updates are wrapped in frame
 * holders under the session-data lock, and each add method calls runIfNeeded. run() pops holders
 * one at a time and sends each to the destination's publisher or to the session packet sorter.
 * init must run before any add or send method, because it sets the lock and the session
 * destination they use.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long timecode = -1;

	/**
	 * FIFO queue guarded by lock: add methods append at the tail and run() removes from the head.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		this.name = streamDestinationData.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		// The queue is guarded by the session data's lock, so queue access is serialized with
		// every other user of that lock.
		lock = sessionData.getLock();

		passThrough = streamDestinationData.isPassTrough();

		this.streamDestinationData = streamDestinationData;
	}

	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(sorterHolder));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isTranscoderShutdownResume)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet,timecode,isTranscoderShutdownResume));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// onMetaData packets are dropped here; metadata enters the queue only through the two
		// metadata add methods.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;

		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even with holders queued, so it is not scheduled
			// to run.
			if (!active)
				return false;
			return frameHolders.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns false if updateOnMetadata throws; the exception is logged and not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isAudioReset)
	{
		boolean result = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, timecode, isAudioReset);
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 47 - 40)+name+FileChunk.getChars(73 - 49, "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			// With a packet sorter, the packet is wrapped in a type-18 sorter holder and given to
			// the sorter under this destination's name instead of being published directly.
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				// 18 is the data content type
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 18, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addDataPacket(name, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// A null publisher drops the packet silently, yet the method still returns
					// true.
					if (publisher != null)
						publisher.addDataData(packet.getData(), 0, packet.getSize(),packet.getAbsTimecode());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(147 / 41, "")+name+Base64.copyValueOf("", 15 + 70)+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		try
		{
			// The fragment count and timecode go out first through startDataData, then each
			// fragment in list order. Holding the destination lock keeps other writers from
			// interleaving with these fragments.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(sorterHolder.fragmentList.size(),sorterHolder.packetTimecode);

					// Raw-list cast: any element that is not an RTPPacketFragment throws
					// ClassCastException, which the catch below logs before returning false.
					List<RTPPacketFragment> fragmentList = (List<RTPPacketFragment>)(List)sorterHolder.fragmentList.getFragments();
					for(RTPPacketFragment bufferHolder:fragmentList)
					{
						publisher.addDataDataInc(bufferHolder.getBuffer(), bufferHolder.getOffset(), bufferHolder.getLen());
					}
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("", 753 / 171)+name+FileChunk.getChars(467 / 82, "")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public void run()
	{
		TranscoderEncodeFrameHolder frameHolder = null;
		int cycleCount = 0;

		while(true)
		{
			try
			{
				boolean exit = false;

				// Only the queue pop is locked; sending happens outside the lock, so add methods
				// are not blocked while publishing.
				synchronized(lock)
				{
					// The cap is checked before each pop. With maxCycleCount 10, pops raise
					// cycleCount from 0 to 11 before the check fails, so one run handles at most
					// 11 holders.
					if (!active || cycleCount > maxCycleCount)
					{
						exit = true;
					}
					else
					{
						if (frameHolders.size() > 0)
						{
							frameHolder = frameHolders.remove(0);
							cycleCount++;
						}
						else
						{
							exit = true;
						}
					}

					if (exit)
					{
						isRunning = false;
						// Clearing isRunning and then calling runIfNeeded lets a new run start if
						// holders are still queued, for example after the cycle cap is hit.
						runIfNeeded();
						return;
					}
				}

				// One holder can carry several payloads. Each non-null one is sent in this order:
				// data packet, then metadata, then sorter holder.
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket,frameHolder.timecode,frameHolder.isSetDataFrame);
				if (frameHolder.sorterHolder != null)
					sendSorterHolder(frameHolder.sorterHolder);

				// Runs after every holder, whatever it carried.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// A failure is logged and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(-99 + 108, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
