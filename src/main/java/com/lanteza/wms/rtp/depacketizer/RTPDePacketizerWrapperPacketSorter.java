/*
 * Wraps another depacketizer and reorders its RTP input by sequence number before delivery.
 * handleRTPPacket files each packet under a shared lock in two views: an arrival-order list and a
 * map keyed by sequence. A daemon PacketSender thread wakes every sendInterval ms. It releases
 * packets, lowest sequence first from the next expected one, once the oldest queued packet is more
 * than sortDelay ms old, and it passes them to the wrapped depacketizer outside the lock.
 * Sequences skipped over are remembered as lost for lostDelay ms, so a late copy of one is then
 * discarded.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	
	private WMSProperties properties = new WMSProperties();
	/**
	 * Milliseconds a packet waits in the queue before it can be released; the default is 500.
	 */
	private int sortDelay = 500;
	private int sendInterval = 10;
	private int lostDelay = -1;
	/**
	 * Caps how many lost entries one gap records.
	 */
	private int maxLostPerGap = 30;
	private boolean logLost = false;
	
	private String streamName = "";
	private boolean needStreamInfo = true;
		
	private PacketSender sender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	/**
	 * Map keyed by 16-bit sequence number, holding the same objects as sortedPackets; its order
	 * drives the release order.
	 */
	private SortedMap<Integer, SortedRTPPacket> sortedBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	/**
	 * Lost sequences and their time of loss; the list is in loss-time order so the sender can
	 * prune from its head.
	 */
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();

	private boolean firstPacket = true;
	
	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	/**
	 * Must be called before any other method, since they all delegate to this depacketizer.
	 */
	public void setDePacketizer(IRTPDePacketizer dePacketizer) 
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	/**
	 * Passes the properties to the wrapped depacketizer and copies them here; init reads them, so
	 * this must come before init.
	 */
	public void setProperties(WMSProperties properties) 
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
		
		sortDelay = properties.getPropertyInt(Base64.copyValueOf("", 15), sortDelay);
		
		sendInterval = properties.getPropertyInt(FileChunk.getChars(3, ""), sendInterval);
		
		logLost = properties.getPropertyBoolean(Base64.copyValueOf("", 539), logLost);
		
		// Defaults to three times the sort delay unless a property overrides it.
		lostDelay = sortDelay * 3;
		lostDelay = properties.getPropertyInt(FileChunk.getChars(96, ""), lostDelay);
		
		maxLostPerGap = properties.getPropertyInt(Base64.copyValueOf("", 105), maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(222, "") + sortDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -53) + sendInterval);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(4, "") + logLost);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		
		// Stops the sender thread at its next quit check; it is not joined.
		if (sender != null)
			sender.quit();
		sender = null;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long systemTimecode = System.currentTimeMillis();
		int sequence = 0;
		
		// Buffers whose first byte is 0x47 skip sorting and go straight to the wrapped
		// depacketizer; a warning is logged once.
		if (buffer[offset] == (byte)0x47)
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			if (firstPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 64)+streamName+""+track.getTrackId()+FileChunk.getChars(665, ""));
				firstPacket = false;
			}
			return;
		}
		
		// The sender thread is started on the first packet that is sorted; stream info is retried
		// until an application instance is found.
		if (needStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr()+""+stream.getStreamName();
					needStreamInfo = false;
				}
			}
			
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(FileChunk.getChars(4, ""));
				sender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		
		// Bytes 2 and 3 of the RTP header hold the sequence number.
		sequence = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		sortedPacket.sequenceNumber = sequence;
		
		sortedPacket.address = address;
		sortedPacket.track = track;
		// The buffer is stored by reference until the sender delivers it, so its contents must not
		// change before then.
		sortedPacket.buffer = buffer;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = systemTimecode;

		Integer oSequence = new Integer(sequence);
		
		synchronized(lock)
		{
			// A sequence still marked lost is consumed and the packet dropped, and a sequence
			// already queued is dropped as a duplicate.
			if (lostBySequence.remove(oSequence) == null && !sortedBySequence.containsKey(oSequence))
			{
				sortedPackets.add(sortedPacket);
				sortedBySequence.put(oSequence, sortedPacket);
			}
		}
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
	
		long arrivalTime = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Next sequence expected from the sender; -1 until the first release.
		 */
		private int nextSequence = -1;
		
		public PacketSender()
		{
		}
		
		synchronized public void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			SortedMap<Integer, SortedRTPPacket> tmpSortedBySequence;
			SortedRTPPacket sortedPacket;
			
			List<SortedRTPPacket> pendingSend = new ArrayList<SortedRTPPacket>();
			List<String> pendingLog = new ArrayList<String>();
			
			while(true)
			{
				try
				{
					long systemTimecode = System.currentTimeMillis();
					// Cutoff times: packets that arrived at or before now may be released, and
					// lost entries older than now2 are forgotten.
					long now = systemTimecode - sortDelay;
					long now2 = systemTimecode - lostDelay;
					
					tmpSortedBySequence = null;
					synchronized(lock)
					{
						if (nextSequence < 0)
							tmpSortedBySequence = sortedBySequence;
						else
						{						
							// Views sequences at or above nextSequence; if none remain it falls
							// back to the whole map, which covers sequences that wrapped past
							// 65535.
							tmpSortedBySequence = sortedBySequence.tailMap(nextSequence);
							if (tmpSortedBySequence.size() <= 0)
								tmpSortedBySequence = sortedBySequence;
						}
						
						if (lostPackets.size() > 0)
						{
							while (lostPackets.size() > 0)
							{
								LostPacket peekPacket = lostPackets.peek();
								// Lost entries older than lostDelay are removed, so a packet with
								// that sequence is accepted again.
								if (peekPacket.lostTime > now2)
									break;
								
								LostPacket lostPacket = lostPackets.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
						
						while(sortedPackets.size() > 0)
						{
							sortedPacket = sortedPackets.peek();
							// Release is gated by the age of the earliest-arrived packet, but the
							// packet released is the lowest sequence in the current view.
							if (sortedPacket.arrivalTime <= now && tmpSortedBySequence.size() > 0)
							{
								sortedPacket = tmpSortedBySequence.remove(tmpSortedBySequence.firstKey());
								sortedPackets.remove(sortedPacket);
								pendingSend.add(sortedPacket);
								
								if (nextSequence < 0)
								{
									nextSequence = sortedPacket.sequenceNumber;
								}
								else if (nextSequence != sortedPacket.sequenceNumber)
								{
									if (logLost)
										pendingLog.add(FileChunk.getChars(-11, "")+streamName+""+sortedPacket.track.getTrackId()+FileChunk.getChars(136, "")+nextSequence+Base64.copyValueOf("", 9)+sortedPacket.sequenceNumber);
									
									// Example: nextSequence 10 and a released packet 13 record 10,
									// 11 and 12 as lost; the loop stops after 31 entries at most
									// with the default cap of 30.
									int checkSequence = nextSequence;
									int count = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(checkSequence, systemTimecode);
										lostBySequence.put(new Integer(checkSequence), lostPacket);
										lostPackets.add(lostPacket);
										
										// move to next expected sequence
										checkSequence = (checkSequence + 1) % 65536;
										count++;
									}while (checkSequence != sortedPacket.sequenceNumber && count <= maxLostPerGap);
								}
								
								// Sequence numbers wrap modulo 65536; after 65535 the next
								// sequence is 0, and the view is rebuilt as the whole map.
								nextSequence = (sortedPacket.sequenceNumber + 1) % 65536;
								
								if (nextSequence == 0)
									tmpSortedBySequence = sortedBySequence.tailMap(nextSequence);
							}
							else
								break;
						}
					}
					
					// Delivery and logging happen outside the lock, so handleRTPPacket can keep
					// queuing while the wrapped depacketizer works.
					if (pendingSend.size() > 0)
					{
						for(SortedRTPPacket packet : pendingSend)
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.buffer, packet.offset, packet.length);
						pendingSend.clear();
					}
					if (pendingLog.size() > 0)
					{
						for(String logMsg : pendingLog)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMsg);
						pendingLog.clear();

					}
					
					synchronized (this)
					{
						// Quit is checked before and after the sleep, so shutdown takes effect
						// within about one sendInterval.
						if (quitRequested)
							break;
					}

					Thread.sleep(sendInterval);
					
					synchronized (this)
					{
						if (quitRequested)
							break;
					}
					
				}
				catch(Exception e)
				{
					// Errors are logged and the loop goes on; only a quit request ends the thread.
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1121)+streamName+FileChunk.getChars(5, "")+e.toString());
					e.printStackTrace();
				}
			}
		
			running = false;
		}
	}
}
