/*
 * Reorders incoming RTP packets by sequence and replays them to the wrapped depacketizer on a
 * clock, a fixed delay behind the first packet's media time. handleRTPPacket turns each packet's
 * RTP timestamp into milliseconds and stores it in packetMap, keyed by the value RTPSequence
 * reports for it. The first packet starts a daemon PacketSender thread. Every sendIntervalMillis
 * that thread maps wall-clock time onto media time and forwards each packet that is due, lowest
 * key first. packetMap is shared by both threads under its own monitor, and both threads write
 * startTimeMillis and startTimecode. setDePacketizer must come first, and setProperties must come
 * before init for the tuning values to be read.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Added to every RTP timestamp read by any instance of this class, because the field is
	 * static.
	 */
	public static long debugTSOffset = 0L;
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.copyValueOf("",29+27)+offset);
		debugTSOffset = offset;
	}
	
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		/**
		 * Holds the caller's array as given, without copying it, so the bytes must stay unchanged
		 * until the sender thread forwards them.
		 */
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0L;
		public long seq = 0L;
	}


	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	
	private RTPDePacketizerWrapperPacketSorterOld.PacketSender packetSender = null;
	/**
	 * Sorted by sequence, so firstKey is always the next packet to send. A repeated key replaces
	 * the packet stored under it.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	
	/**
	 * Defaults in milliseconds. init may override each one.
	 */
	private int delayMillis = 500;
	private int sendIntervalMillis = 10;
	private int maxDriftMillis = 2000;
	private boolean logSequenceGaps = false;
	
	private WMSProperties properties = new WMSProperties();
	private String streamContext = "";
	private boolean needStreamContext = true;
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		/**
		 * Only sets a flag. The thread checks it after each forwarded packet and twice per cycle,
		 * so it stops on its own schedule, and this call does not wait for it.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long nowTime = System.currentTimeMillis();
					// Media time that matches this moment. With startTimecode 2000 and 700 ms
					// since start, nowTimecode is 2700.
					long nowTimecode = startTimecode + (nowTime - startTimeMillis);
					boolean doResync = false;
					String resyncTrackId = null;
					
					while(true)
					{
						PacketItem pi = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
							
							Long firstKey = packetMap.firstKey();
							PacketItem firstPi = packetMap.get(firstKey);
							
							// Taken as an absolute value, so a packet too far behind or too far
							// ahead of the clock triggers a resync. With the defaults, the limit
							// is 500+2000 = 2500 ms.
							long nowdiff = Math.abs((firstPi.adjTimecode+delayMillis)-nowTimecode);
							// drifted too far: restart the clock at this packet
							if (nowdiff > delayMillis+maxDriftMillis)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(5*11,"")+streamContext+""+firstPi.rtpTrack.getTrackId()+Base64.copyValueOf("",33-43)+nowdiff);
								startTimeMillis = System.currentTimeMillis();
								// Moves the clock so this packet becomes due on a later pass. It
								// stays in the map, and the inner loop exits because pi is still
								// null.
								startTimecode = firstPi.adjTimecode+delayMillis;
								doResync=true;
								resyncTrackId = firstPi.rtpTrack.getTrackId();
							}
							// time to send the packet
							else if (firstPi.adjTimecode+delayMillis < nowTimecode)
							{
								pi = firstPi;
								packetMap.remove(firstKey);
							}
							else
								break;
						}
						
						if (pi == null)
							break;
						
						pi.rtpTrack.getRTPStream().touch();
						// Holding the stream lock keeps the delivery from overlapping other work
						// on the same stream.
						synchronized(pi.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
							
							if (logSequenceGaps)
							{
								// lastSeq is shared by every track that passes through this
								// wrapper, so it compares keys across tracks.
								if (lastSeq != -1 && pi.seq != (lastSeq+1))
									WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("",138/43)+streamContext+""+pi.rtpTrack.getTrackId()+Base64.copyValueOf("",28+83)+lastSeq+FileChunk.getChars(91+31,"")+pi.seq);
								
								lastSeq = pi.seq;
							}
						}
						
						// stop if quit was requested
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					// After a resync, drops every queued packet that is still at least
					// delay+maxDrift away from the moved clock, and logs how many were dropped.
					if (doResync)
					{
						// remove "old" packets
						int removedCount = 0;

						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());
						}
						nowTimecode = startTimecode + (nowTime - startTimeMillis);
							
						for(Long pk:keyList)
						{
							PacketItem pi = packetMap.get(pk);
							if (pi == null)
								continue;
							long nowDiff = Math.abs((pi.adjTimecode+delayMillis)-nowTimecode);
							if (nowDiff < delayMillis+maxDriftMillis)
								continue;
							
							synchronized(packetMap)
							{
								packetMap.remove(pk);
								removedCount++;
							}
						}
						
						if (removedCount > 0)
						{
							int mapSize = 0;
							synchronized(packetMap)
							{
								mapSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("",384/68)+streamContext+""+resyncTrackId+Base64.copyValueOf("",-3-13)+removedCount+Base64.copyValueOf("",21*59)+mapSize);
						}
					}
					
					
					// stop if quit was requested
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					sleep(sendIntervalMillis);
					
					// stop if quit was requested
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1197/201,"")+streamContext+Base64.copyValueOf("",33*7)+ex.toString());
					ex.printStackTrace();
				}
			}
		}
		
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns -1 when the map is empty. Otherwise it returns the timecode gap between the lowest
	 * and highest sequence entries, for example 5000-3000 = 2000 ms. The result can be negative if
	 * timestamps do not rise with sequence.
	 */
	public long getPacketMapDuration()
	{
		long durMs = -1L;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem startItem = packetMap.get(packetMap.firstKey());
				PacketItem endItem = packetMap.get(packetMap.lastKey());
				durMs = endItem.adjTimecode - startItem.adjTimecode;
			}
		}
		
		return durMs;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// RTP header bytes 4 to 7 hold the 32-bit media timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(bytes, offset+4, 4)+debugTSOffset;
		// Converts the timestamp to milliseconds. Example: 180000 ticks at a timescale of 90000
		// gives 2000 ms.
		long adjTimecode = Math.round((double)rtpTimecode*1000.0/(double)rtpTrack.getTimescale());
		
		// Retried on every packet until both the stream and its application instance exist. After
		// that, the context string is fixed.
		if (needStreamContext)
		{
			RTPStream streamRef = rtpTrack.getStream();
			if (streamRef != null)
			{
				IApplicationInstance ai = streamRef.getAppInstance();
				if (ai != null)
				{
					streamContext = ai.getContextStr()+""+streamRef.getStreamName();
					needStreamContext = false;
				}
			}
		}
			
		
		// first packet: start the clock and the sender thread
        if (startTimeMillis == -1)
        {
        	startTimeMillis = System.currentTimeMillis();
        	startTimecode = adjTimecode;
        	packetSender = new PacketSender();
        	packetSender.setDaemon(true);
        	packetSender.setName(FileChunk.getChars(5 - -3,""));
        	packetSender.start();
        }
        
        PacketItem pi = new PacketItem();
        pi.socketAddr = socketAddr;
        pi.rtpTrack = rtpTrack;
        pi.bytes = bytes;
        pi.offset = offset;
        pi.len = len;
        pi.adjTimecode = adjTimecode;
        pi.seq = sequence.longValue();

        synchronized(packetMap)
        {
    		packetMap.put(new Long(sequence.longValue()), pi);
        }
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		
		// Reads from the values merged in by setProperties, falling back to the current defaults.
		delayMillis = properties.getPropertyInt(Base64.copyValueOf("",168/46), delayMillis);
		sendIntervalMillis = properties.getPropertyInt(Base64.copyValueOf("",52-6), sendIntervalMillis);
		maxDriftMillis = properties.getPropertyInt(FileChunk.getChars(53*23,""), maxDriftMillis);
		logSequenceGaps = properties.getPropertyBoolean(Base64.copyValueOf("",-39-37), logSequenceGaps);
	
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(768/137,"")+delayMillis);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",3*57)+sendIntervalMillis);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(99-90,"")+logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Stops the sender but keeps startTimeMillis, so later packets are queued without a new sender
	 * thread being started.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if( packetSender != null ) {
			packetSender.quit();
		}
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
}
