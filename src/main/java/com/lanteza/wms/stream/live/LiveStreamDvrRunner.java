/*
 * Queues media packets and commands from callers under a lock and drains them on a thread pool,
 * applying each entry to every named DVR recorder. handlePacket, resetTimecodes and close append a
 * holder and queue run only when no pass is already scheduled, so at most one pass drains the
 * queue and order is kept. A pass takes up to maxCycleCount entries, then clears the flag and
 * requeues itself if entries remain. For each recorder, RecorderInfo tracks the first codec seen
 * and whether a stored codec config must be sent ahead of the next AAC or H.264 frame.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	// Class used to look up the logger
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;

	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	/**
	 * Run writes replacement recorders back into this same map object, so the caller's map sees
	 * those changes.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Holds per-name codec and pending-config state, created on first use in run and never
	 * removed.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * Guarded by lock, this is true while a pass is queued or running.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream mediaStream = null;
	/**
	 * Holds a copy of the map's keys taken in setLiveStreamDvrs, and run walks this list rather
	 * than the map. Until setLiveStreamDvrs is called, the list is empty and queued holders are
	 * drained without effect.
	 */
	private List<String> dvrStreamNames = new ArrayList<String>();

	public LiveStreamDvrRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		dvrStreamNames.clear();
		dvrStreamNames.addAll(dvrRecorders.keySet());
	}
	
	/**
	 * The reset is queued behind any packets already waiting, so recorders are reset only after
	 * those packets have been forwarded.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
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

	/**
	 * Catches entries added after the last take from the queue so they are not left waiting for
	 * the next caller.
	 */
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
		while(true)
		{
			try
			{
				PacketHolder packetHolder = null;
				synchronized(lock)
				{
					// n counts every iteration, including the one that finds the queue empty. With
					// maxCycleCount 20 and 25 queued entries, iterations 1 to 20 take 20 entries
					// and iteration 21 sets exit. scheduleIfPending then queues a new pass for the
					// remaining 5.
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
				
				if (packetHolder != null)
				{
					// If an exception escapes while a holder is being applied, the remaining
					// recorders miss it, because it has already been removed from the queue.
					for (String name: dvrStreamNames)
					{
						ILiveStreamDvrRecorder dvrRecorder = dvrRecorders.get(name);
						
						// The recorder is fetched from the media stream for every holder, and a
						// name with no recorder is skipped.
						ILiveStreamDvrRecorder newDvrRecorder = mediaStream.getDvrRecorder(name);
						if (newDvrRecorder == null)
							continue;
						
						RecorderInfo info = recorderInfos.get(name);
						if (info == null)
						{
							info = new RecorderInfo(); 
							recorderInfos.put(name, info);
						}
						
						// A new instance is started on this stream and stored, and both flags are
						// raised so it gets codec config before its first AAC or H.264 frame. The
						// recorded codecs are kept.
						if (newDvrRecorder != dvrRecorder)
						{
							newDvrRecorder.startStream(mediaStream);
							dvrRecorders.put(name, newDvrRecorder);
							dvrRecorder = newDvrRecorder;
							info.audioConfigPending = true;
							info.videoConfigPending = true;
						}
						else
						{
							if (dvrRecorder.getStream() != mediaStream)
							{
								resetRecorder(dvrRecorder, info);
							}
						}
						
						if (packetHolder.type == COMMAND_PACKET)
						{
							boolean resetRecorder = false;
							
							int type = packetHolder.packet.getType();
	
							// 8 = audio, 9 = video
							if (type == 8)
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int codec = FLVUtils.getAudioCodec(packetHolder.packet);
									// The first non-empty audio packet fixes the codec. A later
									// packet with a different codec resets the recorder, which
									// sets the codec back to -1, so the next non-empty audio
									// packet records the new one.
									if (info.audioCodec < 0)
										info.audioCodec = codec;
									else if (info.audioCodec != codec)
									{
										resetRecorder = true;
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
										resetRecorder = true;
									}
								}
							}
							
							if (resetRecorder)
							{
								resetRecorder(dvrRecorder, info);
							}
	
							AMFPacket codecConfig = null;
							// Example: the first audio after start is a non-config AAC frame at
							// abs timecode 5000, so the flag is cleared and the stored config for
							// 5000 is fetched and sent first. If none is stored, the flag stays
							// raised and the next audio packet tries again. Empty packets keep the
							// flag raised, while a non-AAC packet or an AAC config packet clears
							// it with nothing sent.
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
	
							// A recorder with no license holder, or with an invalid one, is sent
							// nothing, but the codec and config state above is still updated.
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							if (codecConfig != null)
							{
								AMFPacket modPacket = new AMFPacket(codecConfig.getType(), codecConfig.getSrc(), codecConfig.getSize());
								// The copy takes the frame's absolute timecode rather than the
								// stored one, so it reaches the recorder at the frame's position.
								modPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								modPacket.addData(codecConfig.getData(), 0, codecConfig.getSize());
								
								if (licenseHolder != null)
								{
									if (licenseHolder.isValid())
										dvrRecorder.handlePacket(mediaStream, modPacket);
								}
							}
	
							if (licenseHolder != null)
							{
								if (licenseHolder.isValid())
								{
									dvrRecorder.handlePacket(mediaStream, packetHolder.packet);
								}
							}
						}
						else if (packetHolder.type == COMMAND_RESETSTREAM)
						{
							resetRecorder(dvrRecorder, info);
						}
						else if (packetHolder.type == COMMAND_CLOSE)
						{
							try
							{
								// This removal runs once for each named recorder. A failure is
								// only logged, and the license release below still runs.
								mediaStream.getStreams().removeDvrRecorder(mediaStream.getName());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamDvrRunner.logClass).error(FileChunk.getChars(1659 / 253, "") + e.toString());
							}
							
							// On close, a recorder holding a license disconnects it from the
							// application's license counter for stream type 3.
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							if (licenseHolder != null)
							{
								IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
								
								int streamType = 3;
								BigInteger eB = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(615/96, ""));
								BigInteger pB = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 57-17));
								byte[] eArray = eB.toByteArray();
								byte[] pArray = pB.toByteArray();
								
								byte[] newPart3 = null;
								byte[] newPart1 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, newPart1, 0, ModuleConnect.lc.length);
								for (int i = 0; i < newPart1.length; i++)
									newPart1[i] ^= eArray[(i+11)%eArray.length];
									
								// The disconnect runs on the application instance's counter while
								// holding the monitor of the server's counter for the same stream
								// type.
								synchronized(Server.getInstance().getLicenseCounter(streamType))
								{
									((ApplicationInstance)appInstance).getLicenseCounter(streamType).disconnect(licenseHolder, newPart1);
								}
									
								// A second array is built from the same source and compared byte
								// by byte with the one passed to disconnect. Any mismatch is
								// logged and ends the process with status 1.
								byte[] newPart2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, newPart2, 0, ModuleConnect.lc.length);
								
								for (int i = 0; i < ModuleConnect.lc.length; i++)
								{
									byte p1 = newPart2[i];
									byte p2 = newPart2[i] ^= eArray[((i+11)%eArray.length)];
									byte p3 = newPart2[i] ^= pArray[((i+8)%pArray.length)];
								
									if (newPart1[i] != newPart2[i])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-53 + 95, "") + i
												+ FileChunk.getChars(53 * 27, "") + newPart1[i]
												+ Base64.copyValueOf("", 5 + 40) + newPart2[i]
												+ Base64.copyValueOf("", 10 + 93) + p1 + "" + p2 + "" + p3 + ""
												+ FileChunk.getChars(55 - 63, "") + eArray.length + "" + pArray.length
												+ FileChunk.getChars(991 / 145, "") + newPart1.length + ""
												+ ModuleConnect.lc.length + "" + newPart2.length + "");
										System.exit(1);
									}
								}
							}
						}
					}
				}
				
				if (exit)
				{
					// Clearing the flag and rechecking the queue inside one lock block means an
					// entry added meanwhile either finds the flag cleared and schedules itself, or
					// is picked up here.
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
				// The holder is dropped, and the loop goes on with the next iteration. n keeps
				// counting, so the pass still ends.
				WMSLoggerFactory.getLogger(LiveStreamDvrRunner.logClass).error(FileChunk.getChars(23 - 6, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the codecs and raises both config flags before the recorder resets, so the next AAC
	 * or H.264 frame is preceded by config again.
	 */
	final private void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo info)
	{
		info.reset();
		dvrRecorder.resetStream(mediaStream);
	}
	
	public void close()
	{
		synchronized(lock)
		{
			// Packets queued before close are forwarded before the recorders are removed and
			// licenses released.
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Holds either a packet with type COMMAND_PACKET or a bare command with a null packet, and run
	 * reads packet only for COMMAND_PACKET.
	 */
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
	 * A codec of -1 means none has been seen yet, and both flags start raised so a new recorder
	 * gets config first.
	 */
	class RecorderInfo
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
