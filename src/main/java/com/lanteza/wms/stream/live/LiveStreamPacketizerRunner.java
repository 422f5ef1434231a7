/*
 * Queues media packets and reset commands under a lock and drains them on a thread pool,
 * forwarding each to every named live stream packetizer. Enqueue methods queue run only when no
 * pass is scheduled, and a pass handles at most maxCycleCount entries before clearing the flag and
 * requeuing itself if entries remain. Each pass looks up the live stream under this stream's name
 * and forwards only when it is this same stream. TranscoderInfo tracks per-packetizer codecs and
 * whether a stored AAC or H.264 codec config must be sent ahead of the next frame.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	/**
	 * Run writes replacement packetizers back into this same map object.
	 */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Holds per-name codec and pending-config state, created lazily in run.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Guarded by lock, this keeps at most one pass draining the queue, which preserves packet
	 * order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Holds a copy of the keys taken in setLiveStreamPacketizers, and names added to the map later
	 * are not visited.
	 */
	private List<String> packetizerNames = new ArrayList<String>();

	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}
	
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			// The reset follows any packets already queued.
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	private final void scheduleIfPending()
	{
		synchronized(lock)
		{
			if (!scheduled && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		int n = 0;
		boolean exit = false;
		
		// The live stream is looked up once per pass, so a replacement takes effect on the next
		// pass, and holders drained while this stream is not live are discarded.
		String name = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		IMediaStream mediaStreamLive = streams.getStream(name);
		
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
				synchronized(lock)
				{
					// With maxCycleCount 20 and 30 queued entries, a pass takes 20 entries, and
					// the 21st iteration exits and requeues for the other 10.
					if (++n > maxCycleCount)
					{
						exit = true;
					}
					else
					{
						if (packetQueue.size() > 0)
							packetHolder = packetQueue.remove(0);
						else
							exit = true;
					}
				}
				
				// Packets are only forwarded while this stream is still the live one under its name
				if (mediaStream == mediaStreamLive && packetHolder != null)
				{
					for (String packetizerName: this.packetizerNames)
					{
						ILiveStreamPacketizer packetizer = packetizers.get(packetizerName);
	
						// The packetizer is fetched by stream name and packetizer name for every
						// holder, and a null result skips that name.
						ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(name, packetizerName, true);
						if (newPacketizer == null)
							continue;
						
						TranscoderInfo info = transcoderInfos.get(packetizerName);
						if (info == null)
						{
							info = new TranscoderInfo(); 
							transcoderInfos.put(packetizerName, info);
						}
						
						// A new instance is started on this stream, stored, and given pending
						// config, while the recorded codecs are kept.
						if (newPacketizer != packetizer)
						{
							newPacketizer.startStream(mediaStream);
							packetizers.put(packetizerName, newPacketizer);
							packetizer = newPacketizer;
							info.audioConfigPending = true;
							info.videoConfigPending = true;
						}
						else
						{
							// A packetizer still started on another stream is reset before use.
							if (newPacketizer.getStartStream() != mediaStream)
							{
								resetPacketizer(packetizer, info);
							}
						}
						
						if (packetHolder.type == COMMAND_PACKET)
						{
							boolean resetPacketizer = false;
							
							int type = packetHolder.packet.getType();
	
							// 8 = audio, 9 = video
							if (type == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									// The first non-empty packet of each type fixes its codec, and
									// a different codec later resets the packetizer and records
									// the new codec on the next packet.
									int codec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (info.audioCodec < 0)
										info.audioCodec = codec;
									else if (info.audioCodec != codec)
									{
										resetPacketizer = true;
									}
								}
							}
							else if (type == 9)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int codec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (info.videoCodec < 0)
										info.videoCodec = codec;
									else if (info.videoCodec != codec)
									{
										resetPacketizer = true;
									}
								}
							}
							
							if (resetPacketizer)
							{
								resetPacketizer(packetizer, info);
							}
	
							AMFPacket codecConfig = null;
							// Example: after a reset, a non-config H.264 frame at abs timecode
							// 8000 clears the video flag and fetches the stored config for 8000.
							// If that config is missing, the flag is raised again, and a non-H.264
							// frame just clears it.
							if (info.audioConfigPending || info.videoConfigPending)
							{
								if (info.audioConfigPending && type == 8)
								{
									info.audioConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										info.audioConfigPending = true;
									else
									{
										int codecId = FLVUtils.getAudioCodec(packetHolder.packet);
										// 10 = AAC
										if (codecId == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											codecConfig = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecConfig == null)	
												info.audioConfigPending = true;
										}
									}
								}
								else if (info.videoConfigPending && type == 9)
								{
									info.videoConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										info.videoConfigPending = true;
									else
									{
										int codecId = FLVUtils.getVideoCodec(packetHolder.packet);
										// 7 = H.264
										if (codecId == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											codecConfig = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (codecConfig == null)
												info.videoConfigPending = true;
										}
									}
								}
							}
	
							if (codecConfig != null)
							{
								// The copy carries the frame's absolute timecode so it arrives
								// with the frame it precedes.
								AMFPacket modPacket = new AMFPacket(codecConfig.getType(), codecConfig.getSrc(), codecConfig.getSize());
								modPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								modPacket.addData(codecConfig.getData(), 0, codecConfig.getSize());
								packetizer.handlePacket(mediaStream, modPacket);
							}
	
							// The frame is forwarded with no further gate after any config copy.
							packetizer.handlePacket(mediaStream, packetHolder.packet);
						}
						else if (packetHolder.type == COMMAND_RESETSTREAM)
						{
							resetPacketizer(packetizer, info);
						}
					}
				}
				
				if (exit)
				{
					synchronized(lock)
					{
						scheduled = false;
						scheduleIfPending();
					}
					break;
				}
			}
			catch(Exception e)
			{
				// The holder is dropped and no stack trace is printed, and the loop continues so
				// the pass still ends through the cycle count.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.copyValueOf("", 45 * 33) + e.toString());
			}
		}
	}

	/**
	 * Resets info before the packetizer so config is sent again after the reset.
	 */
	final private void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo info)
	{
		info.reset();
		packetizer.resetStream(mediaStream);
	}
	
	class PacketHolder
	{
		AMFPacket packet = null;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
	}

	/**
	 * A codec of -1 means none has been seen yet, and both flags start raised.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;

		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
}
