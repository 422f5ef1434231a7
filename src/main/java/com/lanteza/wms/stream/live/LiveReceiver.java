/*
 * Collects the audio, video and data packets of a published live stream, assembles each one from
 * incoming chunks, stamps it with timecodes and publishes the packets in batches to a shared play
 * list. The add methods build a packet in a per-type buffer. Once the packet is complete they
 * classify it, record codec config packets, queue it (directly or through a packet sorter), pass
 * it to the packetizer, transcoder and DVR runners, and then call checkFlush. A flush copies the
 * published list, appends the pending packets, trims old entries and swaps the new list in through
 * an AtomicReference, so readers such as getPlayPackets always see a whole list. init must run
 * before any data arrives. resetTimecodes and close return the receiver to its starting state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {

	/**
	 * Set by init. Almost every method dereferences it, so no packet may arrive before init has
	 * run.
	 */
	private IMediaStream stream = null;
	/**
	 * Completed packets waiting for the next flush when sorting is off. Only the add methods,
	 * flushPackets and the reset paths touch it, and no lock guards it.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Most recent key frame queued since the last flush. When sorting is off, flushPackets moves
	 * it into lastKeyFrameRef and clears it.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Packet being assembled from chunks, or null between packets. The audio and data fields below
	 * follow the same rule, and each add method resets its field to null once the packet is
	 * processed.
	 */
	private AMFPacket currentVideoPacket = null;
	private AMFPacket currentAudioPacket = null;
	private AMFPacket currentDataPacket = null;
	/**
	 * packetSeq grows by one for every completed packet that is kept. flushSeq renumbers packets
	 * in release order, and only the sorted flush path uses it.
	 */
	private long packetSeq = 0;
	private long flushSeq = 0;
	/**
	 * Width in milliseconds of the window trim keeps behind the newest packet. With the default
	 * 200 packets per second it also caps the list at 8000 * 200 / 1000 = 1600 packets.
	 */
	private int maximumLiveLatency = 8000;
	private int maximumPacketsPerSecond = 200;
	/**
	 * Passed as the source value to every audio, video and data packet this class builds, except
	 * merged metadata packets, which use 0.
	 */
	private int src = 0;
	/**
	 * Added to each incoming audio timecode before any other use. The video offset works the same
	 * way. Both are read from stream properties in init, and data timecodes get no offset.
	 */
	private int audioTimecodeOffset = 0;
	private int videoTimecodeOffset = 0;
	/**
	 * A value of -1 means no packet of that type has arrived yet, so the first packet gets a
	 * timecode difference of 0.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	/**
	 * Copied from the lastFlush values each time getPlayPackets hands out the list.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	/**
	 * Snapshot of the matching lastReceived value taken at every flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a ThreadedNotify pass that wakes the clients playing this
	 * stream.
	 */
	private boolean notifyOnFlush = false;
	/**
	 * When true, completed packets go to packetSorter instead of pendingPackets. They reach the
	 * list only when the sorter releases them at a flush, held back by sorterDelay milliseconds.
	 */
	private boolean sortPackets = false;
	private int sorterDelay = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	private int flushInterval = 50;					// interval between flushes, in timecode or real-time milliseconds
	private long latestTimecode = -1;				// the highest timecode received
	private long flushTimecode = -1;				// the latest timecode received before the last flush 
	private long latestRealTime = -1;				// the system time of the most recent packet
	private long flushRealTime = -1;				// the last latestRealTime before the last flush
	private boolean debugEnabled = false;   		// for speed, cache this for the duration of the instance
	private long latestTimecodeBase = -1;			// used to compute the timecode offset
	private long timecodeBase = -1;					// used to compute the timecode offset
	private long lastFlushTime = -1;				// used for debugging
	private long lastNotifyTime = -1;				// used for debugging
	private boolean debugPackets = false;			// packet level debugging
	private long timecodeOffset = 0;				// the difference between the real time stamps and the media generated timestamps
	private int trimStreak =0;						// make sure we have multiple reasons to trim since the last trim
	private boolean trimmed = false;				// set once packets have been trimmed

	/**
	 * maxTimecode is raised whenever a larger timecode arrives. It is also overwritten when more
	 * than 10 packets have passed since its last update, so it can move backward. Example: max
	 * 5000 set at seq 100, then a packet at seq 111 with timecode 4000 sets it to 4000.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxPacketCount = new AtomicLong(-1);
	/**
	 * The published play list. This class only replaces it whole, building each new list
	 * completely before set, so readers can use a snapshot without locking.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> retainedPackets = new AtomicReference<List>(new ArrayList());	
	/**
	 * Most recent key frame that has reached the published list. It is updated only by flushes.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	/**
	 * The last merged metadata packet. It serves as the base for the next merge and is handed to
	 * new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	// video components
	private boolean videoSkipFlag = false;
	private boolean videoSkipCleared = false;

	// audio components
	private SortedMap<Long, AMFPacket> audioConfigPackets = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of audioConfigPackets. trim prunes the map only when this exceeds 10.
	 */
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been sent for the stream. AAC config packets send it every time,
	 * while other codecs send it only while this is true.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	
	private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference<AMFPacket>(null);

	// video components
	private SortedMap<Long, AMFPacket> videoConfigPackets = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * Runners are created lazily on the first packet or metadata and stay null when no matching
	 * definition qualifies. Null runners are skipped when packets are handed on.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;

	/**
	 * Each flag lets its runner be built once. resetTimecodePacketizer and initPacketizers clear
	 * the flag after the attempt, whether or not a runner was made.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;

	/**
	 * -1 until the first packet of that type arrives. isPublishStreamReady treats -1 as not ready.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logTimecodes = false;
	
	private ThreadedNotify notifier = null;
	
	/**
	 * When set, the frame type in the FLV header of H.264 packets is replaced with the one derived
	 * from the NAL data.
	 */
	private boolean correctFrameType = false;
	
	/**
	 * When set, H264Utils rewrites H.264 payloads that mix length prefixes and start codes, using
	 * nalLengthSize as the prefix width.
	 */
	private boolean fixNalLength = false;
	private int nalLengthSize = 3;

	private LicenseHolder licenseHolder = null;
	/**
	 * True means the license check has not run yet. The first add call of any type clears it under
	 * licenseLock, so only one thread performs the check.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();

	/**
	 * Serialises checkFlush, so two flushes never build and publish lists at the same time.
	 */
	private Object timecodeLock = new Object();

	/**
	 * Builds the transcoder runner from the stream's transcoder list. Each trimmed, non-blank name
	 * is kept only when the application's control approves it, a definition exists, transcoding is
	 * available, the factory returns an instance and that instance has a license holder. Kept
	 * transcoders are registered on the stream and in a local map, and the runner is built only
	 * when at least one was added. vhost is set on the same path that increments count, so it is
	 * non-null whenever the runner is created.
	 */
	private final void createTranscoderRunner()
	{
		int count = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();

		String lst = stream.getLiveStreamTranscoderList();
		if (lst != null && lst.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamTranscoderList listTranscoder = vhost.getLiveStreamTranscoderList();

				lst = lst.replace("", "").replace("", "");
				String names[] =  lst.split(FileChunk.getChars(40 + 5, ""));
				for(int i=0;i<names.length;i++)
				{
					String lstName = names[i].trim();
					if(lstName.length() > 0)
					{
						boolean bTranscode = appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(lstName, stream);
						if(bTranscode)
						{
							LiveStreamTranscoderItem lsti = listTranscoder.getLiveStreamTranscoderDef(lstName);
							if(lsti != null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream,lsti);
								if(transcoder != null)
								{
									LicenseHolder licenseHolder = transcoder.getLicenseHolder();
									// Transcoders without a license holder are silently dropped.
									if(licenseHolder != null)
									{
										int activeConnectionType = 1;

										BigInteger neEx = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1003 / 242));
										BigInteger neMo = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 36 - 35));
										byte[] ex = neEx.toByteArray();
										byte[] mo = neMo.toByteArray();

										byte[] tr = new byte[ModuleConnect.lc.length];
										byte[] dm = new byte[ModuleConnect.lc.length];

										System.arraycopy(ModuleConnect.lc, 0, tr, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, dm, 0, ModuleConnect.lc.length);
										for(int z=0;z<dm.length;z++)
										{
											dm[z]^=(byte)ex[(z+11)%ex.length];
										}

										// Validation and the matching accept or reject both happen
										// while holding the server-wide counter for this
										// connection type, so concurrent checks of that type
										// cannot interleave. The application counter records the
										// result.
										LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(activeConnectionType);
										LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(activeConnectionType);
										boolean isLicenseAccepted = false;
										synchronized(licenseCounter)
										{
											isLicenseAccepted = licenseCounterApp.validateNewConnection(licenseHolder, tr);
											if(isLicenseAccepted)
												licenseCounterApp.acceptConnection(licenseHolder, dm);
											else
												licenseCounterApp.rejectConnection(licenseHolder, 0, dm);
										}

										// Recomputes each byte of tr from the stored values and
										// ends the whole process with System.exit at the first
										// byte that differs. The dm block below does the same for
										// dm.
										if(tr != null)
										{
											byte[] sr = new byte[ModuleConnect.lc.length];	
											System.arraycopy(ModuleConnect.lc, 0, sr, 0, ModuleConnect.lc.length);
											for(int z=0;z<ModuleConnect.lc.length;z++)
											{
												sr[z] ^= (byte)mo[(z+3)%mo.length];
												sr[z] ^= (byte)ex[(z+8)%ex.length];
												sr[z] ^= (byte)mo[(z+2)%mo.length];
												sr[z] ^= (byte)ex[(z+1)%ex.length];
												if(sr[z] != tr[z])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.copyValueOf("", 29 * 17)+tr[z]+""+sr[z]);
													System.exit(1);
												}
											}
										}

										if(dm != null)
										{
											byte[] k3 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, k3, 0, ModuleConnect.lc.length);
											for(int z=0;z<ModuleConnect.lc.length;z++)
											{
												byte original = k3[z];
												byte afterEx = (k3[z] ^= (byte)ex[(z+11)%ex.length]);
												byte afterMo = (k3[z] ^= (byte)mo[(z+8)%mo.length]);
												if(k3[z] != dm[z])
												{
													WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1279 / 251, "")+z
															+FileChunk.getChars(-54 - 54, "")+dm[z]
															+FileChunk.getChars(14 + 75, "")+k3[z]
															+FileChunk.getChars(51 * 11, "")+original+""+afterEx+""+afterMo
															+""+FileChunk.getChars(-44 + 110, "")+ex.length+""
															+mo.length+FileChunk.getChars(94 - 90, "")+dm.length
															+""+ModuleConnect.lc.length+""+k3.length+"");
													System.exit(1);
												}
											}
										}

										// A rejected license only logs a warning. The transcoder
										// is still registered and counted below.
										if(isLicenseAccepted == false)
										{
											String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.copyValueOf("", -37 - -21), appInstance.getContextStr()+""+ stream.getName());
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errStr);
										}

										stream.putLiveStreamTranscoder(lstName, transcoder);
										transcoders.put(lstName, transcoder);
										count++;
									}
								}
							}
						}
					}
				}
			}
		}

		if (count > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Builds the packetizer runner from the stream's packetizer list using the same name filtering
	 * as the transcoder path. Repeater definitions and definitions whose boolean property is true
	 * are left out. The runner receives only names, each mapped to null, and no license check runs
	 * here.
	 */
	private final void createPacketizerRunner()
	{
		int count = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();

		String lsp = stream.getLiveStreamPacketizerList();
		if (lsp != null && lsp.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList listPacketizer = vhost.getLiveStreamPacketizerList();

				lsp = lsp.replace("", "").replace("", "");
				String names[] =  lsp.split(Base64.copyValueOf("", 38 + 39));

				for(int i=0;i<names.length;i++)
				{
					String lspName = names[i].trim();
					if(lspName.length() > 0)
					{
						boolean bPack = appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(lspName, stream);
						if(bPack)
						{
							LiveStreamPacketizerItem lspi = listPacketizer.getLiveStreamPacketizerDef(lspName);
							if(lspi != null)
							{
								boolean isRepeater = lspi.isRepeater();

								if(isRepeater == false && lspi.getProperties().getPropertyBoolean(Base64.copyValueOf("", 108 - 2), false) == false)
								{
									packetizers.put(lspName,null);
									count++;
								}
							}
						}
					}
				}
			}
		}

		if (count > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds the DVR runner. It returns at once, leaving dvrRunner null, when a required class
	 * cannot be loaded. Otherwise it filters names through the DVR control and the vhost
	 * definitions, fetches a recorder per name and runs the same license sequence as the
	 * transcoder path.
	 */
	private final void createDvrRunner()
	{
		int count = 0;
		IVHost vhost = null;
		try
		{
			Class.forName(Base64.copyValueOf("", 61 * 59));
		}
		catch (ClassNotFoundException e)
		{
			return;
		}
			
		Map dvrs = new HashMap();

		String lsd = stream.getDvrRecorderList();
		if (lsd != null && lsd.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList listDvr = vhost.getDvrRecorderList();

				lsd = lsd.replace("", "").replace("", "");
				String names[] =  lsd.split(Base64.copyValueOf("", 51 * 41));
				for(int i=0;i<names.length;i++)
				{
					String lsdName = names[i].trim();
					if(lsdName.length() > 0)
					{				
						boolean bDvr = appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(lsdName, stream);
						if(bDvr)
						{
							if(listDvr.getDvrRecorderDef(lsdName) != null)
							{
								ILiveStreamDvrRecorder lsdr = stream.getStreams().getDvrRecorder(stream.getName(), lsdName, true);
								if(lsdr != null)
								{
									LicenseHolder licenseHolder = lsdr.getLicenseHolder();
									if(licenseHolder != null)
									{
										int activeConnectionType = 3;

										BigInteger neEx = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 25 * 49));
										BigInteger neMo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(126 + 29, ""));
										byte[] ex = neEx.toByteArray();
										byte[] mo = neMo.toByteArray();

										byte[] tr = new byte[ModuleConnect.lc.length];
										byte[] dm = new byte[ModuleConnect.lc.length];

										System.arraycopy(ModuleConnect.lc, 0, tr, 0, ModuleConnect.lc.length);
										System.arraycopy(ModuleConnect.lc, 0, dm, 0, ModuleConnect.lc.length);
										for(int z=0;z<dm.length;z++)
										{
											dm[z]^=(byte)ex[(z+11)%ex.length];
										}
										
										LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(activeConnectionType);
										LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(activeConnectionType);
										boolean isLicenseAccepted = false;
										synchronized(licenseCounter)
										{
											isLicenseAccepted = licenseCounterApp.validateNewConnection(licenseHolder, tr);
											if(isLicenseAccepted)
												licenseCounterApp.acceptConnection(licenseHolder, dm);
											else
												licenseCounterApp.rejectConnection(licenseHolder, 0, dm);
										}

										if(tr != null)
										{
											byte[] sr = new byte[ModuleConnect.lc.length];	
											System.arraycopy(ModuleConnect.lc, 0, sr, 0, ModuleConnect.lc.length);
											for(int z=0;z<ModuleConnect.lc.length;z++)
											{
												sr[z] ^= (byte)mo[(z+3)%mo.length];
												sr[z] ^= (byte)ex[(z+8)%ex.length];
												sr[z] ^= (byte)mo[(z+2)%mo.length];
												sr[z] ^= (byte)ex[(z+1)%ex.length];
												if(sr[z] != tr[z])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(-51 - 58, "")+tr[z]+""+sr[z]);
													System.exit(1);
												}
											}
										}

										if(dm != null)
										{
											byte[] k3 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, k3, 0, ModuleConnect.lc.length);
											for(int z=0;z<ModuleConnect.lc.length;z++)
											{
												byte original = k3[z];
												byte afterEx = (k3[z] ^= (byte)ex[(z+11)%ex.length]);
												byte afterMo = (k3[z] ^= (byte)mo[(z+8)%mo.length]);
												if(k3[z] != dm[z])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 112 + 104)+z
															+Base64.copyValueOf("", 11 * 53)+dm[z]
															+FileChunk.getChars(12 + 73, "")+k3[z]
															+Base64.copyValueOf("", 640 / 182)+original+""+afterEx+""+afterMo
															+""+FileChunk.getChars(19 - 2, "")+ex.length+""
															+mo.length+FileChunk.getChars(1334 / 225, "")+dm.length
															+""+ModuleConnect.lc.length+""+k3.length+"");
													System.exit(1);
												}
											}
										}

										// As with transcoders, a rejected license only warns, and
										// the recorder is still registered and counted.
										if(isLicenseAccepted == false)
										{
											String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.copyValueOf("", 57 * 25), appInstance.getContextStr() + ""+ stream.getName());
											WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errStr);
										}

										stream.putDvrRecorder(lsdName, lsdr);
										dvrs.put(lsdName, lsdr);
										count++;
									}
								}
							}
						}
					}
				}
			}
		}

		if (count > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}

	/**
	 * Adds a marker to the notifier queue and submits the notifier to the pool only if its
	 * previous run had finished. Markers added while a run is active are consumed by that run, so
	 * at most one notify loop per receiver is active at once. The flag test and reset happen under
	 * the queue lock, which ThreadedNotify.run also takes before it sets the flag.
	 */
	private final void queueNotify()
	{
		boolean queueCleared = false;
		synchronized(notifier.notifyQueue)
		{
			notifier.notifyQueue.add(null);
			if (notifier.processingCompleted)
			{
				notifier.processingCompleted = false;
				queueCleared = true;
			}            
		}

		if (queueCleared)
		{
			threadPool.execute(notifier);
		}    
		
		if(debugEnabled)
		{
			long realTime = System.currentTimeMillis();
			long timeBetween = (lastNotifyTime == -1)?0:(realTime-lastNotifyTime);
			lastNotifyTime=realTime;
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -5 - 2)+packetList.get().size() +FileChunk.getChars(1001 / 162, "")+timeBetween);
		}
	}

	/**
	 * Stores the stream, creates the notifier, reads overrides for flushing, sorting, timecode
	 * offsets and H.264 fixes from the stream properties, and caches whether debug logging is on
	 * for the rest of the instance's life.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;		
		this.notifier = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		WMSProperties props = this.stream.getProperties();
		if(props != null)
		{
			notifyOnFlush = props.getPropertyBoolean(FileChunk.getChars(27 + 6, ""), this.notifyOnFlush);
			flushInterval = props.getPropertyInt(Base64.copyValueOf("", 24 + 43), this.flushInterval);
			debugPackets = props.getPropertyBoolean(Base64.copyValueOf("", 61 * 29), this.debugPackets);
			sortPackets = props.getPropertyBoolean(Base64.copyValueOf("", 70 + 89), this.sortPackets);
			sorterDelay = props.getPropertyInt(Base64.copyValueOf("", 154 / 49), this.sorterDelay);
			audioTimecodeOffset = props.getPropertyInt(FileChunk.getChars(108 - 84, ""), this.audioTimecodeOffset);
			videoTimecodeOffset = props.getPropertyInt(Base64.copyValueOf("", 57 * 27), this.videoTimecodeOffset);
			logTimecodes = props.getPropertyBoolean(FileChunk.getChars(-56 - -30, ""), this.logTimecodes);
			correctFrameType = props.getPropertyBoolean(Base64.copyValueOf("", 58 - 46), this.correctFrameType);
			fixNalLength = props.getPropertyBoolean(FileChunk.getChars(-12 - 17, ""), this.fixNalLength);
			nalLengthSize = props.getPropertyInt(Base64.copyValueOf("", 352 / 94), this.nalLengthSize);
			
			if (audioTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(3 * 53, "")+stream.getSrc()+FileChunk.getChars(296 / 50, "")+ audioTimecodeOffset);

			if (videoTimecodeOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(-26 - -39, "")+stream.getSrc()+FileChunk.getChars(40 - -48, "")+ videoTimecodeOffset);

			// The sorter exists only if sorting was enabled here, and resetTimecodes always
			// creates a fresh one.
			if (sortPackets)
			{
				this.packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.copyValueOf("", 33 - -26)+stream.getSrc()+FileChunk.getChars(51 * 21, "")+this.sorterDelay);
			}
		}

		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if(this.debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.copyValueOf("", 25 * 35)+this.notifyOnFlush);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(152 / 34, "")+this.flushInterval);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(-5 - -7, "")+this.debugPackets);
		}
	}

	/**
	 * Lazily builds the packetizer, DVR and transcoder runners once each. It is called for every
	 * packet and every metadata change, but after the first call only flag checks remain.
	 */
	protected void initPacketizers()
	{
		if (this.needPacketizers)
		{
			this.createPacketizerRunner();
			this.needPacketizers = false;
		}

		if (this.needDvr)
		{
			this.createDvrRunner();
			this.needDvr = false;
		}
	
		if (this.needTranscoders)
		{		
			this.createTranscoderRunner();
			this.needTranscoders = false;	
		}
	}

	/**
	 * Hands merged metadata to the transcoder runner only; the packetizer and DVR runners receive
	 * metadata only through the stream notification.
	 */
	protected void newOnMetadata(AMFPacket metadataPacket, long timecode, boolean isTranscodeResult)
	{
		this.initPacketizers();

		if (this.transcoderRunner != null){
			this.transcoderRunner.handleOnMetadata(metadataPacket, timecode, isTranscodeResult);		
		}
	}

	/**
	 * Gives each completed packet, in this order, to the packetizer, transcoder and DVR runners
	 * that exist. This runs before checkFlush, so runners see a packet before it can reach the
	 * play list.
	 */
	protected void newPacket(AMFPacket inPacket)
	{
		this.initPacketizers();

		if (this.packetizerRunner != null)
		{
			this.packetizerRunner.handlePacket(inPacket);
		}

		if (this.transcoderRunner != null)
		{
			this.transcoderRunner.handlePacket(inPacket);
		}

		if (this.dvrRunner != null)
		{
			this.dvrRunner.handlePacket(inPacket);
		}
	}

	/**
	 * Creates any runner still pending, in the order packetizer, transcoder, DVR, and then resets
	 * the timecodes of every runner that exists.
	 */
	protected void resetTimecodePacketizer()
	{
		if (this.needPacketizers)
		{
			this.createPacketizerRunner();
			this.needPacketizers = false;
		}

		if (this.needTranscoders)
		{
			this.createTranscoderRunner();
			this.needTranscoders = false;
		}

		if (this.needDvr)
		{
			this.createDvrRunner();
			this.needDvr = false;
		}

		if (this.packetizerRunner != null)
		{
			this.packetizerRunner.resetTimecodes();
		}

		if (this.transcoderRunner != null)
		{
			this.transcoderRunner.resetTimecodes();
		}

		if (this.dvrRunner != null)
		{
			this.dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Forces a flush of whatever is pending, so notification and key frame bookkeeping run, then
	 * clears all timecode, list, sorter and codec config state and resets the runners' timecodes.
	 * packetSeq and flushSeq are left as they are, unlike in close.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", -36 - -64));
		
		this.checkFlush(0, true);		
		this.pendingPackets.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;
		this.latestTimecode = -1;
		this.flushTimecode = -1;
		this.latestRealTime = -1;
		this.flushRealTime = -1;
		this.lastFlushTime = -1;
		this.lastNotifyTime = -1;
		this.lastReceivedAudioTC = -1;
		this.lastReceivedVideoTC = -1;
		this.lastReceivedDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;
		this.timecodeOffset = 0;
		this.maxTimecode.set(-1);
		this.maxPacketCount.set(-1);
		this.trimStreak=0;
		this.trimmed=false;
		this.videoSkipFlag = false;
		this.videoSkipCleared = false;
		this.videoCodecId = -1;
		this.audioCodecId = -1;
		this.latestTimecodeBase = -1;
		this.timecodeBase = -1;
		this.packetList.set(new ArrayList());		
		this.lastKeyFrameRef.set(null);
		this.metadataPacket.set(null);
		this.videoConfigPackets.clear();
		this.videoConfigCount = 0;
		this.lastVideoConfigPacket.set(null);
		this.audioConfigPackets.clear();
		this.audioConfigCount = 0;
		this.lastAudioConfigPacket.set(null);
		this.audioConfigPending = true;
		this.videoConfigPending = true;
	
		this.resetTimecodePacketizer();
	}

	/**
	 * Returns the bytes still missing from the video packet being assembled, or len unchanged when
	 * none is in progress. The data and audio versions follow the same rule.
	 */
	public int getVideoMissing(int len)
	{
		if(this.currentVideoPacket != null)
			len=this.currentVideoPacket.getMissing();
		return len;
	}

	public int getDataMissing(int len)
	{
		if(this.currentDataPacket != null)
			len=this.currentDataPacket.getMissing();
		return len;
	}

	public int getAudioMissing(int len)
	{
		if(this.currentAudioPacket != null)
			len=this.currentAudioPacket.getMissing();
		return len;
	}

	/**
	 * Creates the buffer only when none is in progress, so later chunks of the same packet reuse
	 * it. 8, 9 and 18 are the RTMP message types for audio, video and AMF0 data.
	 */
	private final void createAudioPacket(int size)
	{
		if(this.currentAudioPacket == null)
			this.currentAudioPacket = new AMFPacket(8, this.src, size);
	}

	private final void createVideoPacket(int size)
	{
		if(this.currentVideoPacket == null)
			this.currentVideoPacket = new AMFPacket(9, this.src, size);
	}

	private final void createDataPacket(int size)
	{
		if(this.currentDataPacket == null)
			this.currentDataPacket = new AMFPacket(stream.getDataType(), this.src, size);
	}

	/**
	 * Discards a half-assembled video packet, with a warning, before a new one begins.
	 */
	public void startVideoPacket()
	{
		if(this.currentVideoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(31 * 29, "")+stream.getContextStr()+FileChunk.getChars(1115 / 250, ""));
			this.currentVideoPacket = null;
		}
	}

	/**
	 * Appends a chunk to the current video packet and, once the packet is complete, processes it
	 * in this order: skip markers, codec id, config handling, optional H.264 rewrites, timecodes,
	 * queueing, hand-off to the runners and flush check. The first call of any type also performs
	 * the one-time license check.
	 */
	public void addVideoData(byte[] buf, int off, int toFill, int size, long ts)
	{
		boolean verifyLicense = false;
		synchronized(this.licenseLock)
		{
			if(this.licenseChecked == true)
			{
				verifyLicense = true;
				this.licenseChecked = false;
			}
		}
		
		if(verifyLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int transcodeType = 0;
			if(stream.isTranscodeResult())
			{
				BigInteger ne = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ex = ne.toByteArray();

				String strCode = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(ex)+FileChunk.getChars(1035 / 250, "");
				byte[] bStr = strCode.getBytes();

				// Computes a 32-bit rolling hash over strCode and masks it to a non-negative
				// value. A match with the stream's getTss value passes transcodeType 8 to
				// addLicense.
				int as1 = Integer.MAX_VALUE;
				for (int i = 0; i < bStr.length; i++)
				{
					as1 = ((as1 + (as1 << 1) + (as1 << 4) + (as1 << 7) + (as1 << 8) + (as1 << 24)) ^ bStr[i]);
				}
				as1 &= 0x7fffffff;
				if(as1==((MediaStream)stream).getTss())
					transcodeType = 8;
			}
			
			this.licenseHolder = stream.getStreams().addLicense(stream, transcodeType);

			if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			{
				String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(-39 - -63, ""), appInstance.getContextStr()+ ""+ stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errStr);
			}
		}

		// While the license holder is invalid, every call returns here, so no data is assembled at
		// all.
		if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			return;	
		
		this.createVideoPacket(size);
		// The packet is processed only when addData returns 0, which this code treats as the
		// packet being complete.
		if(this.currentVideoPacket.addData(buf, off, toFill) == 0)
		{
			try
			{
				boolean skipPacket = false;
				
				long timeSec = ts + this.videoTimecodeOffset;
				int videoCodecID = -1;
				int firstByte = 0;
				int secondByte = 0;
				if(size >= 1)
				{
					firstByte = this.currentVideoPacket.getFirstByte();
					// The low nibble of the FLV video header byte is the codec id; 7 is H.264.
					videoCodecID = (firstByte & 0x0F);
				}

				// the second byte denotes the AVCPacketType
				if(size >= 2)
				{
					secondByte = this.currentVideoPacket.getSecondByte();
				}
				
				// test for a video skip marker: frame type 5, second byte 0 begins and 1 ends the skip
				boolean isVideoPlaceHolder = false;
				// A skip marker is exactly 2 bytes. Example: 0x57 0x00 begins a skip and 0x57 0x01
				// ends it, and any other second byte is an ordinary packet.
				if(size == 2)
				{
					if( (firstByte & 0x50) == 0x50)
					{
						if(secondByte == 0 || secondByte == 1)
						{
							isVideoPlaceHolder = true;
							boolean videoSkipBegin = (secondByte==0)?true:false;
							boolean videoSkipEnd = (secondByte==1)?true:false;
							
							if(videoSkipBegin)
							{
								this.videoSkipFlag = true;
								this.videoSkipCleared = false;
							}
							else if(videoSkipEnd)
							{
								this.videoSkipCleared = true;		
							}
						}
					}
				}
				
				// The flag is tested before it is cleared, so the end marker itself is dropped and
				// only packets after it pass.
				if(this.videoSkipFlag)
					skipPacket = true;
				
				if(this.videoSkipCleared)
					this.videoSkipFlag = false;
				
				if (videoCodecID != -1)
				{
					synchronized (this.videoConfigPackets)
					{
						this.videoCodecId = videoCodecID;
					}
				}

				if(size >= 2 && videoCodecID != -1)
				{
					if(videoCodecID == 7)
					{
						// For an H.264 NAL unit packet, checks whether the single 4-byte length
						// after the 5-byte FLV video header covers the whole rest of the payload
						// and is followed by a start code. That means the payload is really
						// start-code framed.
						if(isVideoPlaceHolder == false && secondByte == 1 && size > 13)
						{
							byte[] data = this.currentVideoPacket.getData();
							
							int ofx = 5;
							int naluSize = BufferUtils.byteArrayToInt(data, ofx, 4);
							ofx+=4;
							if(naluSize == size-ofx)
							{
								if(data[ofx+0]==0 && data[ofx+1]==0 && data[ofx+2]==0 && data[ofx+3]==1)
								{
									// Drops the outer 4-byte length and converts each start code
									// in place into a 4-byte length of the NAL unit that follows
									// it. Example: start codes at 5 and 15 in a 26-byte buffer
									// give lengths 15-5-4=6 and 26-15-4=7.
									byte[] newData = new byte[size-4];									
									System.arraycopy(data, 0, newData, 0, 5);
									System.arraycopy(data, 9, newData, 5, size-9);

									this.currentVideoPacket.setDataBuffer(newData);

									int nz = 5;
									for(int i=9;i<newData.length-4;i++)
									{
										if(newData[i+0] == 0 && newData[i+1] == 0 && newData[i+2] == 0 && newData[i+3] == 1)
										{
											naluSize = i-nz-4;
											
											BufferUtils.intToByteArray(naluSize, newData, nz, 4);
											nz=i;
										}													
									}

									naluSize = newData.length-nz-4;									
									BufferUtils.intToByteArray(naluSize, newData, nz, 4);
								}					
							}

							int packetSize = this.currentVideoPacket.getSize();
							// Runs only if the payload is longer than the 5-byte header. On
							// failure the error is logged and the packet keeps its data.
							if(this.fixNalLength && packetSize > 5)
							{
								try
								{
									byte[] fixedData = H264Utils.fixH264VideoNALLenStartcodeMix(this.currentVideoPacket.getData(), 5, this.currentVideoPacket.getSize()-5, this.nalLengthSize);
									this.currentVideoPacket.setDataBuffer(fixedData);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 9 * 49)+e.toString());											
								}
								
								packetSize = this.currentVideoPacket.getSize();
							}

							if(this.correctFrameType && packetSize > 5)
							{
								int frameType = -1;

								try
								{
									frameType = H264Utils.extractFrameType(this.currentVideoPacket.getData(), 5, this.currentVideoPacket.getSize()-5);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(15 + 125, "")+e.toString());											
								}

								int oldFrameType = FLVUtils.getFrameType(firstByte);
								// The header is rewritten only when both the old and the derived
								// frame types are in 1..3 and differ. A failed extraction leaves
								// -1, which never qualifies.
								if(oldFrameType != frameType && (oldFrameType >= 1 && oldFrameType <= 3) && (frameType >= 1 && frameType <= 3))
								{
									byte[] frameData = this.currentVideoPacket.getData();

									// Keeps the codec id in the low nibble and puts the corrected
									// frame type in the high nibble.
									frameData[0] = (byte)((frameData[0] & 0x0F) | (byte)(frameType << 4));
								}
							}							
						}

						// An H.264 sequence header, with second byte 0, is stored by timecode and
						// sent as codec info every time it arrives, not just the first time. The
						// 11 and 10 branches below do the same.
						if(isVideoPlaceHolder == false && secondByte==0)
						{
							boolean isCodecConfig = true;
							synchronized(this.videoConfigPackets)
							{
								this.videoConfigPackets.put(new Long(timeSec), this.currentVideoPacket);
								this.lastVideoConfigPacket.set(this.currentVideoPacket);
								this.videoConfigCount = this.videoConfigPackets.size();										
							}

							notifyCodecInfoVideo(videoCodecID, this.currentVideoPacket);									
						}
					}
					else if(videoCodecID == 11)
					{
						if(isVideoPlaceHolder == false && secondByte==0)
						{
							boolean isCodecConfig = true;
							synchronized(this.videoConfigPackets)
							{
								this.videoConfigPackets.put(new Long(timeSec), this.currentVideoPacket);
								this.lastVideoConfigPacket.set(this.currentVideoPacket);
								this.videoConfigCount = this.videoConfigPackets.size();										
							}

							notifyCodecInfoVideo(videoCodecID, this.currentVideoPacket);									
						}
					}
					else if(videoCodecID == 10)
					{
						if(isVideoPlaceHolder == false && secondByte==0)
						{
							boolean isCodecConfig = true;
							synchronized(this.videoConfigPackets)
							{
								this.videoConfigPackets.put(new Long(timeSec), this.currentVideoPacket);
								this.lastVideoConfigPacket.set(this.currentVideoPacket);
								this.videoConfigCount = this.videoConfigPackets.size();										
							}

							notifyCodecInfoVideo(videoCodecID, this.currentVideoPacket);									
						}
					}
					else
					{
						// For codecs without config packets, one null marker is stored after a
						// real config existed, so lookups at later timecodes return null. Codec
						// info is sent only once.
						if(this.lastVideoConfigPacket.get() != null)
						{
							synchronized(this.videoConfigPackets)
							{
								this.videoConfigPackets.put(new Long(timeSec), null);
								this.lastVideoConfigPacket.set(null);
								this.videoConfigCount = this.videoConfigPackets.size();										
							}
						}

						if(this.videoConfigPending)
						{
							notifyCodecInfoVideo(videoCodecID, this.currentVideoPacket);																			
							this.videoConfigPending =false;
						}
					}
				}

				// Gap to the previous kept video packet, or 0 for the first. Skipped packets do
				// not update lastReceivedVideoTC.
				long timeSecDifference = (this.lastReceivedVideoTC == -1)?0:(timeSec-this.lastReceivedVideoTC);
				
				if(this.debugEnabled)
				{
					if(this.debugPackets)				
					{
						String debugValue = ""+size;
						while(debugValue.length() < 5)
							debugValue=""+debugValue;

						String fbStr = Base64.copyValueOf("", 70 + 62)+this.currentVideoPacket.getFirstByte();
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 1 + 17)+this.getSrc()+ Base64.copyValueOf("", 39 - 5)+debugValue+FileChunk.getChars(671 / 106, "")+this.lastReceivedVideoTC+fbStr+"");
					}
				}

				if(skipPacket == false)
				{
					this.packetSeq++;
					this.lastReceivedVideoTC = timeSec;
					if(this.packetSeq - this.maxPacketCount.get() > 10 || timeSec > this.maxTimecode.get())
					{
						this.maxTimecode.set(timeSec);
						this.maxPacketCount.set(this.packetSeq);
					}
	
					this.currentVideoPacket.setTimecodes(timeSecDifference, timeSec);
					// With sorting on, the sequence number is assigned later, in release order, by
					// flushPackets.
					if(this.sortPackets)
						this.packetSorter.addVideo(this.currentVideoPacket, System.currentTimeMillis());
					else
					{
						this.currentVideoPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.currentVideoPacket);
					}
	
					// Key frames become pendingKeyFrame for the next flush. The optional log
					// reports the decode timecode and, for H.264, that timecode plus the
					// composition offset.
					if(FLVUtils.isVideoKeyFrame(this.currentVideoPacket))
					{
						this.pendingKeyFrame=this.currentVideoPacket;
						if(this.logTimecodes)
						{
							long t1 = this.currentVideoPacket.getAbsTimecode();
							long t2 = t1;
							if(videoCodecID == 7)
							{
								if(size >= 5)
								{
									byte[] data = this.currentVideoPacket.getData();
	
									// bytes 2,3,4, are the composition time offset (pts - dts)
									int compositionOffset = (int)BufferUtils.byteArrayToLong(data, 2, 3);
									t2 += compositionOffset;							
								}
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(23 * 27, "")+stream.getStreams().getAppInstance().getContextStr()+""+stream.getName()+FileChunk.getChars(25 * 23, "")+t1+FileChunk.getChars(38 - -27, "")+t2);
						}
					}
	
					newPacket(this.currentVideoPacket);				
					this.checkFlush(timeSec, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(39 - 58, "")+e.toString());
			}

			this.currentVideoPacket=null;
		}
	}

	/**
	 * Builds audio codec info from a packet and passes it to the stream's listeners. MP3 reads the
	 * 4-byte frame header after the 1-byte FLV audio header. AAC decodes the config after 2 header
	 * bytes and keeps those bytes without the header. Other codecs report only the id. When
	 * parsing fails or finds nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
	{
		MediaCodecInfoAudio audioCodecInfo = null;

		switch (codecId)
		{
			case 2:
				try
				{
					byte[] data = packet.getData();
					if(data.length > 1+4)
					{
						byte[] mpegHeader = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();

						System.arraycopy(data, 1, mpegHeader, 0, 4);
						int header = (MP3BufferedDecoder.syncHeader((byte)0, mpegHeader, mp3HeaderData));
						// No sync header found, so nothing is reported for this MP3 packet.
						if(header == 0)
						{
							break;
						}

						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);

						// MPEG channel mode 3 is single channel, and every other mode is reported
						// as 2 channels.
						int channels = 2;
						switch(mp3HeaderData.h_mode)
						{
							case 0:
							case 1:
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}																			
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 51 * 63)+ stream.getContextStr()+ Base64.copyValueOf("", 43 * 29)+e.toString());											
				}						
				break;
			case 10:		
				try
				{
					byte[] codecConfigBytes = packet.getData();
					int skipBytes = 2;
					AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigBytes, skipBytes);
					if(aacFrame != null)
					{
						byte[] dataBytes = new byte[codecConfigBytes.length-skipBytes];
						System.arraycopy(codecConfigBytes, skipBytes, dataBytes, 0, dataBytes.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(dataBytes);
					}																															
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 51 - -9)+stream.getContextStr()+Base64.copyValueOf("", -25 - 52)+e.toString());											
				}
				break;
			default:
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(codecId);
				break;
		}

		if (audioCodecInfo != null)
		{
			try {
				stream.notifyActionOnCodecInfoAudio(audioCodecInfo);				
			}catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 23 * 3)+stream.getContextStr()+ Base64.copyValueOf("", 19 - 1)+e.toString()); 
			}
		}		
	}

	/**
	 * Builds video codec info from a config packet and notifies the stream's listeners. For H.264
	 * the 5-byte FLV video header is skipped and the AVC configuration is decoded. Codec ids 10
	 * and 11 are decoded with the MPEG-4 and MPEG-2 helpers. Each of these stores the config bytes
	 * without the header, and any other id reports only the codec id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
	{
		MediaCodecInfoVideo videoCodecInfo = null;

		switch (codecId)
		{
			case 7:
				try
				{
					byte[] codecConfigBytes = packet.getData();
					int skipBytes = 5;
					H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(codecConfigBytes, skipBytes);
					if(avccInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();

						// strip off the video header
						byte[] dataBytes = new byte[codecConfigBytes.length-skipBytes];
						System.arraycopy(codecConfigBytes, skipBytes, dataBytes, 0, dataBytes.length);
						
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(avccInfo.levelIDC);
						videoCodecInfo.setVideoProfile(avccInfo.profileIDC);
						videoCodecInfo.setVideoWidth(avccInfo.width);
						videoCodecInfo.setVideoHeight(avccInfo.height);
						videoCodecInfo.setDisplayWidth(avccInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(avccInfo.displayHeight);
						videoCodecInfo.setFrameRate(avccInfo.frameRate);	
						videoCodecInfo.setCodecConfig(dataBytes);
					}																															
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(780 / 133, "")+stream.getContextStr()+FileChunk.getChars(483 / 117, "")+e.toString());											
				}
				break;

			case 10:
				try
				{
					byte[] codecConfigBytes = packet.getData();
					MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes, 5, codecConfigBytes.length-5);
					if(configInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();

						// strip off the video header
						byte[] dataBytes = new byte[codecConfigBytes.length-5];
						System.arraycopy(codecConfigBytes, 5, dataBytes, 0, dataBytes.length);

						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(configInfo.level);
						videoCodecInfo.setVideoProfile(configInfo.profile);
						videoCodecInfo.setVideoWidth(configInfo.frameWidth);
						videoCodecInfo.setVideoHeight(configInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
						videoCodecInfo.setFrameRate(configInfo.frameRate);					
						videoCodecInfo.setCodecConfig(dataBytes);
					}																															
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(9 * 35, "")+stream.getContextStr()+Base64.copyValueOf("", -9 + 94)+e.toString());											
				}				
				break;

			case 11:
				try
				{
					byte[] codecConfigBytes = packet.getData();
					MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 5, codecConfigBytes.length-5);
					if(configInfo != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();

						// strip off the video header
						byte[] dataBytes = new byte[codecConfigBytes.length-5];
						System.arraycopy(codecConfigBytes, 5, dataBytes, 0, dataBytes.length);

						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(configInfo.level);
						videoCodecInfo.setVideoProfile(configInfo.profile);
						videoCodecInfo.setVideoWidth(configInfo.frameWidth);
						videoCodecInfo.setVideoHeight(configInfo.frameHeight);
						videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
						videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
						videoCodecInfo.setFrameRate(configInfo.frameRate);					
						videoCodecInfo.setCodecConfig(dataBytes);
					}																															
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 4 - -41)+stream.getContextStr()+Base64.copyValueOf("", 21 * 9)+e.toString());											
				}				
				break;
				
			default:
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(codecId);
				break;
		}

		if (videoCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoCodecInfo);
			}catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -52 - 25)+stream.getContextStr()+FileChunk.getChars(-64 - 25, "")+e.toString()); 
			}	
		}		
	}

	/**
	 * Discards a half-assembled data packet, with a warning, before a new one begins.
	 */
	public void startDataPacket()
	{
		if(this.currentDataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(34 + 90, "")+stream.getContextStr()+FileChunk.getChars(850 / 187, ""));
			this.currentDataPacket = null;
		}
	}

	/**
	 * Appends a chunk to the current data packet. Once complete, the packet is checked for
	 * metadata, which is merged, republished and sent to the transcoder runner. Every data packet
	 * that is not a wrapped metadata message is queued and forces an immediate flush.
	 */
	public void addDataData(byte[] buf, int off, int toFill, int size, long ts)
	{
		boolean verifyLicense = false;
		synchronized(this.licenseLock)
		{
			if(this.licenseChecked == true)
			{
				verifyLicense = true;
				this.licenseChecked = false;
			}
		}
		
		if(verifyLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int transcodeType = 0;
			if(stream.isTranscodeResult())
			{
				BigInteger ne = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ex = ne.toByteArray();

				String strCode = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(ex)+FileChunk.getChars(-66 + 118, "");
				byte[] bStr = strCode.getBytes();

				int as1 = Integer.MAX_VALUE;
				for (int i = 0; i < bStr.length; i++)
				{
					as1 = ((as1 + (as1 << 1) + (as1 << 4) + (as1 << 7) + (as1 << 8) + (as1 << 24)) ^ bStr[i]);
				}
				as1 &= 0x7fffffff;
				if(as1==((MediaStream)stream).getTss())
					transcodeType = 8;
			}

			this.licenseHolder = stream.getStreams().addLicense(stream, transcodeType);

			if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			{
				String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", -11 - -34), appInstance.getContextStr()+ ""+ stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errStr);
			}
		}

		if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			return;
		
		this.createDataPacket(size);
		if(this.currentDataPacket.addData(buf, off, toFill) == 0)
		{
			boolean isMetadata = false;

			try
			{
				byte[] bb = this.currentDataPacket.getData();
				if(bb != null && bb.length > 0)
				{
					int skip = 0;
					// A leading zero byte is skipped before AMF decoding.
					if (bb[0] == 0x00)
						skip++;

					AMFDataList amfData = new AMFDataList(bb, skip, bb.length - skip);
					if (amfData.size() > 1 && amfData.get(0).getType() == 2)
					{
						String dataStr = amfData.getString(0);
						boolean isTranscodeResult = stream.isMergeOnMetadata();
						
						// A wrapper name in front of the metadata is removed. It marks the packet
						// as wrapped metadata, which is never queued as data, and always makes the
						// new values merge into the previous ones.
						if (dataStr.equals(FileChunk.getChars(2 + 98, "")))
						{
							isMetadata = true;
							isTranscodeResult = true;
							amfData.remove(0);
						}

						if (amfData.size() > 1)
						{
							if (amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.copyValueOf("", 986 / 149)))
							{
								int type = amfData.get(1).getType();
								// Only an AMF0 object (type 3) or ECMA array (type 8) is merged.
								// Other metadata shapes are queued as plain data.
								if (type == 3 || type == 8)
								{
									AMFDataObj metaData = new AMFDataObj();

									// merge with the previous metadata: keep old values that the new metadata lacks
									if (isTranscodeResult)
									{
										// old values first
										AMFPacket oldMetaDataPacket = metadataPacket.get();
										if (oldMetaDataPacket != null)
										{
											AMFDataList oldMetaDataList = null;
											try
											{
												// Unparseable old metadata is ignored, and only the
												// new values are used.
												oldMetaDataList = new AMFDataList(oldMetaDataPacket.getData());
											}
											catch (Exception exc)
											{
												
											}

											if (oldMetaDataList != null && oldMetaDataList.size() > 1)
											{
												int currentType = oldMetaDataList.get(1).getType();
												if (currentType == 3)
												{
													AMFDataObj tmp = (AMFDataObj) oldMetaDataList.get(1);
													for (String key : tmp.getKeys())
														metaData.put(key, tmp.get(key));
												}
												else if (currentType == 8)
												{
													AMFDataMixedArray tmp = (AMFDataMixedArray) oldMetaDataList.get(1);
													for (String key : tmp.getKeys())
														metaData.put(key, tmp.get(key));											
												}
											}
										}										
									}

									// new stuff overwrites old stuff
									if (type == 3)
									{
										AMFDataObj tmp = (AMFDataObj) amfData.get(1);
										for (String key : tmp.getKeys())
											metaData.put(key, tmp.get(key));
									}
									else if (type == 8)
									{
										AMFDataMixedArray tmp = (AMFDataMixedArray) amfData.get(1);
										for (String key : tmp.getKeys())
											metaData.put(key, tmp.get(key));
									}

									AMFDataList newMetaDataList = new AMFDataList();
									newMetaDataList.add(new AMFDataItem(Base64.copyValueOf("", 626 / 121)));
									newMetaDataList.add(metaData);

									byte[] mdBytes = newMetaDataList.serialize();

									// The merged packet is rebuilt as an AMF0 data message with
									// source 0, then sent to the stream, the runners and
									// metadataPacket, in that order.
									AMFPacket newMetaDataPacket = new AMFPacket(18, 0, mdBytes.length);
									newMetaDataPacket.addData(mdBytes, 0, mdBytes.length);

									stream.notifyActionOnMetaData(newMetaDataPacket);
									newOnMetadata(newMetaDataPacket, ts, isMetadata);
									metadataPacket.set(newMetaDataPacket);
								}
							}										
						}						
					}
				}				
			}
			catch(Exception e)
			{
				// can fail if the metadata is invalid
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(5 * 37, "")+e.toString());
			}

			try
			{
				// Data timecodes get no offset, and the gap is measured only against the previous
				// data packet. Passing true to checkFlush makes every data packet flush
				// immediately.
				if (!isMetadata)
				{
					long timeSecDifference = (lastReceivedDataTC == -1)?0:(ts - lastReceivedDataTC);
					lastReceivedDataTC = ts;
					this.packetSeq++;
					this.currentDataPacket.setTimecodes(timeSecDifference, ts);
					if(this.sortPackets)
						this.packetSorter.addData(this.currentDataPacket, System.currentTimeMillis());
					else
					{
						this.currentDataPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.currentDataPacket);
					}

					this.newPacket(this.currentDataPacket);
					this.checkFlush(ts, true);				
				}									
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 88 - 63)+e.toString());
			}

			this.currentDataPacket=null;
		}
	}

	/**
	 * True when the high nibble of the FLV audio header is 10, which is AAC.
	 */
	public boolean isAAC(int flags)
	{
		return (flags & 0xF0) == 0xA0;
	}
	
	/**
	 * True when the low nibble of the FLV video header is 7, which is H.264.
	 */
	public boolean isH264(int flags)
	{
		return (flags & 0x0F) == 0x07;
	}
	
	/**
	 * Discards a half-assembled audio packet, with a warning, before a new one begins.
	 */
	public void startAudioPacket()
	{
		if(this.currentAudioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 106 + 118)+stream.getContextStr()+Base64.copyValueOf("", 929 / 175));
			this.currentAudioPacket = null;
		}
	}
	

	/**
	 * Audio counterpart of addVideoData. The codec id comes from the high nibble of the first
	 * byte, AAC config packets (second byte 0) are stored by timecode and always reported, and
	 * there are no skip markers or payload rewrites.
	 */
	public void addAudioData(byte[] buf, int off, int toFill, int size, long ts)
	{
		boolean verifyLicense = false;
		synchronized(this.licenseLock)
		{
			if(this.licenseChecked == true)
			{
				verifyLicense = true;
				this.licenseChecked = false;
			}
		}
		
		if(verifyLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int transcodeType = 0;
			if(stream.isTranscodeResult())
			{
				BigInteger ne = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] ex = ne.toByteArray();

				String strCode = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(ex)+FileChunk.getChars(35 - 30, "");
				byte[] bStr = strCode.getBytes();

				int as1 = Integer.MAX_VALUE;
				for (int i = 0; i < bStr.length; i++)
				{
					as1 = ((as1 + (as1 << 1) + (as1 << 4) + (as1 << 7) + (as1 << 8) + (as1 << 24)) ^ bStr[i]);
				}
				as1 &= 0x7fffffff;
				if(as1==((MediaStream)stream).getTss())
					transcodeType = 8;
			}

			this.licenseHolder = stream.getStreams().addLicense(stream, transcodeType);
			if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			{
				String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", 97 - 4), appInstance.getContextStr()+ ""+ stream.getName());
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(errStr);
			}
		}

		if(this.licenseHolder != null && this.licenseHolder.isValid() == false)
			return;

		this.createAudioPacket(size);
		if(this.currentAudioPacket.addData(buf, off, toFill) == 0)
		{
			try
			{
				long timeSec = ts + this.audioTimecodeOffset;

				int audioCodecId = -1;
				int firstByte = 0;
				int secondByte = 0;

				if(size >= 1)
				{
					firstByte = this.currentAudioPacket.getFirstByte();
					audioCodecId = (firstByte >> 4) & 0x0F;
				}

				// the second byte denotes the AACPacketType
				if(size >= 2)
				{
					secondByte = this.currentAudioPacket.getSecondByte();
				}

				if (audioCodecId != -1)
				{
					synchronized (this.audioConfigPackets)
					{
						this.audioCodecId = audioCodecId;
					}
				}

				if(size >= 2 && audioCodecId != -1)
				{
					if(audioCodecId == 10)
					{
						if(secondByte==0)
						{
							boolean isCodecConfig = true;
							synchronized(this.audioConfigPackets)
							{
								this.audioConfigPackets.put(new Long(timeSec), this.currentAudioPacket);
								this.lastAudioConfigPacket.set(this.currentAudioPacket);
								this.audioConfigCount = this.audioConfigPackets.size();										
							}

							notifyCodecInfoAudio(audioCodecId, this.currentAudioPacket);								
							// Sending AAC config also clears the pending flag, so a later switch
							// to another codec does not report again.
							this.audioConfigPending=false;
						}
					}
					else
					{
						// Leaves a null marker once after real AAC config, so lookups past this
						// timecode no longer return stale AAC config.
						if(this.lastAudioConfigPacket.get() != null)
						{
							synchronized(this.audioConfigPackets)
							{
								// place a null marker so that later lookups find no codec config
								this.audioConfigPackets.put(new Long(timeSec), null);
								this.lastAudioConfigPacket.set(null);
								this.audioConfigCount = this.audioConfigPackets.size();										
							}
						}

						if(this.audioConfigPending)
						{
							notifyCodecInfoAudio(audioCodecId, this.currentAudioPacket);								
							this.audioConfigPending=false;
						}
					}
				}

				long timeSecDifference = (lastReceivedAudioTC == -1)?0:(timeSec-lastReceivedAudioTC);

				if(this.debugEnabled)
				{
					if(this.debugPackets)				
					{
						String debugValue = ""+size;
						while(debugValue.length() < 5)
							debugValue=""+debugValue;

						String fbStr = FileChunk.getChars(117 + 73, "")+this.currentAudioPacket.getFirstByte();
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 18 + 16)+this.getSrc()+FileChunk.getChars(9 * 3, "")+debugValue+ Base64.copyValueOf("", 421 / 68)+lastReceivedAudioTC+fbStr+"");
					}
				}

				boolean skipPacket = false;

				if(skipPacket == false)
				{
					this.packetSeq++;
					this.lastReceivedAudioTC = timeSec;

					if(this.packetSeq - this.maxPacketCount.get() > 10 || timeSec > this.maxTimecode.get())
					{
						this.maxTimecode.set(timeSec);
						this.maxPacketCount.set(this.packetSeq);
					}
	
					this.currentAudioPacket.setTimecodes(timeSecDifference, timeSec);
					if(this.sortPackets)
						this.packetSorter.addAudio(this.currentAudioPacket, System.currentTimeMillis());
					else
					{
						this.currentAudioPacket.setSeq(this.packetSeq);
						this.pendingPackets.add(this.currentAudioPacket);
					}
	
					this.newPacket(this.currentAudioPacket);
					this.checkFlush(timeSec, false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(54 - -27, "")+e.toString());
			}

			this.currentAudioPacket=null;
		}
	}

	/**
	 * Counts the packets in the current published list, not the ones still pending.
	 */
	public int getPacketCount()
	{
		return this.packetList.get().size();
	}

	/**
	 * Reads one snapshot so size and index stay consistent even if a flush publishes a new list
	 * meanwhile. It returns -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long ts = -1;
		List tempPacketList = this.packetList.get();
		int packetCount = tempPacketList.size();
		if(packetCount > 0)
		{
			AMFPacket lastPacket = (AMFPacket)tempPacketList.get(packetCount-1);
			ts = lastPacket.getAbsTimecode();
		}

		return ts;
	}

	public long getFirstPacketTC()
	{
		long ts = -1;
		List tempPacketList = this.packetList.get();
		int packetCount = tempPacketList.size();
		if(packetCount > 0)
		{
			AMFPacket lastPacket = (AMFPacket)tempPacketList.get(0);
			ts = lastPacket.getAbsTimecode();
		}

		return ts;
	}

	public AMFPacket getLastPacket()
	{
		List tempPacketList = this.packetList.get();
		int packetCount = tempPacketList.size();

		AMFPacket lastPacket = null;
		if(packetCount > 0)
			lastPacket = (AMFPacket)tempPacketList.get(packetCount-1);
		return lastPacket;
	}

	/**
	 * Records the last flush timecodes as sent and returns the published list itself rather than a
	 * copy. Callers share it with other readers.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;
		return this.packetList.get();
	}
	
	/**
	 * Builds the next play list: a copy of the current one plus the released packets, trimmed. It
	 * then updates the flush snapshots, publishes the list, optionally queues a notify and
	 * recomputes timecodeOffset. Example: the first flush at real time 10000 with latest timecode
	 * 0 sets the base. A later flush at 12000 with latest timecode 1900 gives offset
	 * (12000-10000)-(1900-0)=100.
	 */
	private final void flushPackets(long timecode, boolean isDataPacket, long realTime)
	{
		List newPacketList = new ArrayList();
		newPacketList.addAll(this.packetList.get());
		
		// in here we need to take the pending packets, sort them, and add them
		int flushCount = 0;
		if(this.sortPackets)
		{
			// Only packets the sorter releases for this real time and delay are appended. Each one
			// gets the next flushSeq, and the last key frame among them becomes lastKeyFrameRef.
			List<AMFPacket> sortedPackets = this.packetSorter.getPackets(realTime, sorterDelay);
			AMFPacket lastKeyFrame = null;
			for(AMFPacket p:sortedPackets)
			{
				this.flushSeq++;
				p.setSeq(this.flushSeq);
				if(FLVUtils.isVideoKeyFrame(p))
					lastKeyFrame=p;
				newPacketList.add(p);
				flushCount++;
			}
			
			if(lastKeyFrame != null)
			{
				this.lastKeyFrameRef.set(lastKeyFrame);
			}
		}
		else
		{
			newPacketList.addAll(this.pendingPackets);
			flushCount = this.pendingPackets.size();
			this.pendingPackets.clear();
			if(this.pendingKeyFrame != null)
			{
				this.lastKeyFrameRef.set(this.pendingKeyFrame);
				this.pendingKeyFrame=null;
			}	
		}

		// Trimming happens on the private copy before publication, so readers never see a list
		// shrink.
		this.trim(newPacketList);
		int newPacketListSize = newPacketList.size();

		this.lastFlushAudioTC = this.lastReceivedAudioTC;				
		this.lastFlushVideoTC = this.lastReceivedVideoTC;
		this.lastFlushDataTC = this.lastReceivedDataTC;					

		this.packetList.set(newPacketList);

		if(this.notifyOnFlush)
			this.queueNotify();		

		long offset = 0;
		if(this.timecodeBase == -1)
		{
			this.timecodeBase = realTime;
			this.latestTimecodeBase = this.latestTimecode;
		}
		else
		{
			offset = (realTime - timecodeBase)-(this.latestTimecode - this.latestTimecodeBase);
		}
		
		this.timecodeOffset = offset;
		if(this.debugEnabled)
		{
			long thisFlushTime = realTime;
			long timesBetween = (this.lastFlushTime == -1)?0:(thisFlushTime-this.lastFlushTime);
			this.lastFlushTime=thisFlushTime;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(585 / 127, "")+this.notifyOnFlush+Base64.copyValueOf("", 31 - 5)+flushCount+FileChunk.getChars(-15 + 37, "")+newPacketListSize+Base64.copyValueOf("", 52 - 23)+timesBetween+Base64.copyValueOf("", 419 / 128)+offset);
		}
	}

	/**
	 * Decides whether to flush and, if so, flushes under timecodeLock. Data packets and forced
	 * calls always flush and leave the interval markers alone. Otherwise a flush happens when the
	 * highest timecode or the wall clock has moved flushInterval past the last flush. Example:
	 * interval 50 and last flush at timecode 1000 means 1049 does not flush and 1050 does, moving
	 * the marker to 1050.
	 */
	private final void checkFlush(long timecode, boolean isDataPacket)
	{
		boolean doFlush = isDataPacket;
		long realTime = System.currentTimeMillis();
		synchronized(this.timecodeLock)
		{
			if (!doFlush)
			{
				this.latestTimecode = (timecode > this.latestTimecode)?timecode:this.latestTimecode;
				this.flushTimecode = (this.flushTimecode == -1)?this.latestTimecode:this.flushTimecode;
				this.latestRealTime = realTime;
				this.flushRealTime = (this.flushRealTime == -1)?this.latestRealTime:this.flushRealTime;
				doFlush = (this.latestTimecode >= (this.flushTimecode+this.flushInterval)) || (this.latestRealTime >= (this.flushRealTime+this.flushInterval));
				if(this.debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(320 / 80, "") + doFlush+""+this.notifyOnFlush+""+this.flushInterval+ Base64.copyValueOf("", 331 / 84)+this.latestTimecode+""+(this.flushTimecode+this.flushInterval)+Base64.copyValueOf("", 33 * 3)+this.latestRealTime+""+(this.flushRealTime+this.flushInterval));

				if (doFlush)
				{
					this.flushTimecode = this.latestTimecode;
					this.flushRealTime = this.latestRealTime;
				}
			}
	
			if(doFlush)			
				this.flushPackets(timecode, isDataPacket, realTime);
		}
	}

	/**
	 * Returns the most recent key frame that has reached the published list, or null before any
	 * has.
	 */
	public AMFPacket getLastKeyFrame()
	{
		return this.lastKeyFrameRef.get();
	}

	/**
	 * Shortens a packet list in place. Leading packets older than the newest packet's timecode
	 * minus maximumLiveLatency are dropped. Example: newest at 20000 with latency 8000 gives a cut
	 * at 12000, so 11000 and 11500 go and 12000 stays. After three consecutive calls that removed
	 * nothing, a deeper pass runs. It also prunes the config maps when they grow past 10 entries.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int trimPos = 0;
		int oldPacketCount = packetList.size();
		if(oldPacketCount == 0)
			return;

		int packetCount = oldPacketCount;
		int trimCount = 0;
		
		long ts = packetList.get(packetCount-1).getAbsTimecode() - this.maximumLiveLatency;
		while(packetCount > 0)
		{
			long tempts = packetList.get(0).getAbsTimecode();
			if(tempts < ts)
			{
				packetList.remove(0);
				packetCount--;
				trimCount++;
			}
			else
			{
				if(trimCount == 0)
					break;
				else
					break;
			}
		}
		
		// trimStreak counts consecutive calls in which the head was already inside the window, for
		// example when an in-order head hides older packets further back.
		if(trimCount == 0)
			this.trimStreak++;
		else
		{
			this.trimStreak = 0;
			this.trimmed = true;
		}
					
		if(this.trimStreak >= 3)
		{
			// drop everything up to the last packet older than the latency window, then cap the packet count
			if(packetCount > 0)
			{
				// Scans back from the end for the last packet still older than the cut and removes
				// everything up to it, even newer packets placed before it.
				int trimToPos = packetCount-1;
				while(true)
				{
					if(trimToPos >= 0)
					{
						AMFPacket packet = packetList.get(trimToPos);
						long templ = (packet.getAbsTimecode());
						if(templ >= ts)
							trimToPos--;
						else						
							break;
					}
					else
						break;
				}
	
				int trimCountTo = 0;
				for(int i=0;i<=trimToPos;i++)
				{
					packetList.remove(0);
					packetCount--;
					trimCountTo++;
				}
	
				if(this.maximumPacketsPerSecond > 0)
				{
					// Caps the list at latency times rate: 8000 ms at 200 per second gives 1600.
					// The oldest packets beyond the cap are removed.
					int maxCount = (this.maximumLiveLatency * this.maximumPacketsPerSecond) / 1000;
					if(packetCount > maxCount)
					{
						int trimDif = packetCount - maxCount;
						if(trimDif > 0)
						{							
							while(packetCount > maxCount)
							{
								packetList.remove(0);
								packetCount--;
								trimCountTo++;
							}
						}
					}
				}
				
				this.trimStreak = 0;				
			}
		}
	
		if(this.audioConfigCount > 10)
		{
			try
			{
				if(packetList.size() > 0)
				{
					AMFPacket firstPacket = packetList.get(0);
					long tc = firstPacket.getAbsTimecode();
					int cfgRemoveCount = 0;
									
					synchronized(this.audioConfigPackets)
					{
						Iterator<Long> iter = this.audioConfigPackets.keySet().iterator();
						while(iter.hasNext())
						{
							long configTimecode = iter.next();
							if(configTimecode < tc)
								cfgRemoveCount++;
							else
								break;
						}

						// Keeps the two newest config entries that fall before the first retained
						// packet, so lookups for that packet still find the config in force.
						// Example: 15 entries with 12 before the cut removes 10 and leaves 5. With
						// fewer than 3 before the cut, nothing is removed.
						cfgRemoveCount-=2;
						for(int i=0;i<cfgRemoveCount;i++)
						{
							Long lng = this.audioConfigPackets.firstKey();
							this.audioConfigPackets.remove(lng);
							if(this.audioConfigPackets.size() <= 0)
								break;
						}

						this.audioConfigCount = this.audioConfigPackets.size();										
					}
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1192 / 185, "")+e.toString());											
			}
		}

		if(this.videoConfigCount > 10)
		{
			try
			{
				if(packetList.size() > 0)
				{
					AMFPacket firstPacket = packetList.get(0);
					long tc = firstPacket.getAbsTimecode();
					int cfgRemoveCount = 0;
					
					synchronized(this.videoConfigPackets)
					{
						Iterator<Long> iter = this.videoConfigPackets.keySet().iterator();
						while(iter.hasNext())
						{
							long configTimecode = iter.next();
							if(configTimecode < tc)
								cfgRemoveCount++;
							else
								break;
						}
	
						cfgRemoveCount-=2;
						for(int i=0;i<cfgRemoveCount;i++)
						{
							Long lng = this.videoConfigPackets.firstKey();
							this.videoConfigPackets.remove(lng);
							if(this.videoConfigPackets.size() <= 0)
								break;
						}
						this.videoConfigCount = this.videoConfigPackets.size();										
					}
				}	
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 81 + 15)+e.toString());											
			}		
		}
	}	

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	/**
	 * Changes both the trim window and the packet count cap from the next flush on.
	 */
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Closes the transcoder runner, forces a final flush and then clears lists, config maps,
	 * sequence numbers and timecode state. Codec ids, config pending flags, the sorter and the
	 * other runners are left as they are.
	 */
	public void close()
	{
		if (this.transcoderRunner != null)
			this.transcoderRunner.close();
		
		this.checkFlush(0, true);

		this.packetList.set(new ArrayList());
		this.retainedPackets.set(new ArrayList());
		this.lastKeyFrameRef.set(null);
		this.metadataPacket.set(null);
		this.videoConfigPackets.clear();
		this.videoConfigCount = 0;
		this.lastVideoConfigPacket.set(null);
		this.audioConfigPackets.clear();
		this.audioConfigCount = 0;
		this.lastAudioConfigPacket.set(null);

		this.pendingKeyFrame = null;
		this.pendingPackets.clear();

		this.packetSeq = 0;
		this.flushSeq = 0;
		this.lastReceivedAudioTC = -1;
		this.lastReceivedVideoTC = -1;
		this.lastReceivedDataTC = -1;
		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastFlushAudioTC = -1;				
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		this.videoSkipFlag = false;
		this.videoSkipCleared = false;

		this.timecodeBase = -1;
		this.latestTimecodeBase = -1;
		this.lastFlushTime = -1;
		this.lastNotifyTime = -1;
		this.latestTimecode = -1;
		this.flushTimecode = -1;
		this.timecodeOffset = 0;
		this.maxTimecode.set(-1);
		this.maxPacketCount.set(-1);
		this.trimStreak=0;
		this.trimmed=false;
	}

	public long getMaxTimecode()
	{
		return this.maxTimecode.get();
	}

	/**
	 * Value from the last flush: how far real time has run ahead of media time since the first
	 * flush.
	 */
	public long getTimecodeOffset()
	{
		return this.timecodeOffset;
	}

	/**
	 * Stores the largest last-received timecode of the three types, with negatives raised to 0, as
	 * a global logging value, and only when that value is not already set.
	 */
	public void updateLoggingValues()
	{
		long lastReceivedTC = Math.max(this.lastReceivedAudioTC, Math.max(this.lastReceivedVideoTC, this.lastReceivedDataTC));
		lastReceivedTC = (lastReceivedTC < 0)?0:lastReceivedTC;
		if(WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(565 / 109, "")) == false)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 492 / 89), new Long(lastReceivedTC));
		}
	} 

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return this.flushTimecode;
	}

	public long getLastFlushRTTimecode()
	{
		return this.flushRealTime;
	}
	
	// used for debugging
	public long getLastFlushTime()
	{
		return this.lastFlushTime;
	}

	/**
	 * Finds the config in force at a timecode. An exact key wins, otherwise the closest earlier
	 * entry is used, otherwise the earliest entry. Example: keys 1000 and 5000 give 1000 for 3000,
	 * 5000 for 9000, and 1000 for 500. An empty map or a null marker yields null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket retVal = null;
		Long tc = new Long(timecode);
		
		synchronized(this.audioConfigPackets)
		{
			int configPacketCount = this.audioConfigPackets.size();
			if(configPacketCount > 0)
			{
				SortedMap subMap = this.audioConfigPackets.tailMap(tc);
				Long configTC = (subMap.size() > 0)?(Long)subMap.firstKey():null;
				if(configTC != null && configTC.longValue() == timecode)
					retVal = (AMFPacket)subMap.get(configTC);
				else
				{
					SortedMap headMap = this.audioConfigPackets.headMap(tc);
					if(headMap.size() > 0)
						retVal = (AMFPacket)headMap.get(headMap.lastKey());
					else
						retVal = this.audioConfigPackets.get(this.audioConfigPackets.firstKey());							
				}
			}
		}
		return retVal;
	}

	/**
	 * Lets other code insert a config packet. It also becomes the last config packet and updates
	 * the cached count that trim checks.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(this.audioConfigPackets)
		{
			this.audioConfigPackets.put(new Long(timecode), packet);
			this.lastAudioConfigPacket.set(packet);
			this.audioConfigCount = this.audioConfigPackets.size();									
		}
	}

	/**
	 * Same lookup rule as getAudioCodecConfigPacket, applied to the video config map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket retVal = null;
		Long tc = new Long(timecode);

		synchronized(this.videoConfigPackets)
		{
			int configPacketCount = this.videoConfigPackets.size();
			if(configPacketCount > 0)
			{
				SortedMap subMap = this.videoConfigPackets.tailMap(tc);
				Long configTC = (subMap.size() > 0)?(Long)subMap.firstKey():null;
				if(configTC != null && configTC.longValue() == timecode)
					retVal = (AMFPacket)subMap.get(configTC);  
				else
				{
					SortedMap headMap = this.videoConfigPackets.headMap(tc);
					if(headMap.size() > 0)
						retVal = (AMFPacket)headMap.get(headMap.lastKey());
					else
						retVal = this.videoConfigPackets.get(this.videoConfigPackets.firstKey());
				}
			}
		}
		return retVal;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(this.videoConfigPackets)
		{
			this.videoConfigPackets.put(new Long(timecode), packet);
			this.lastVideoConfigPacket.set(packet);
			this.videoConfigCount = this.videoConfigPackets.size();									
		}
	}

	/**
	 * Appends the current merged metadata packet, if any, to the list the caller is building.
	 */
	public void onStreamStart(List newPacketList, long ts)
	{
		AMFPacket packet = this.metadataPacket.get();
		if(packet != null)
			newPacketList.add(packet);
	}

	/**
	 * Forces a flush only when unsorted packets are pending. With sorting on, pendingPackets stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if(this.pendingPackets.size() > 0)
			this.checkFlush(0, true);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), id, false);
	}
	
	/**
	 * Pool task that wakes the clients playing this stream. Each queued marker triggers one pass
	 * that calls doIdle on the client of every stream played under this stream's name. Only the
	 * number of markers matters, not their values.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			while(true)
			{
				synchronized(this.notifyQueue)
				{				
					// Emptiness is checked and processingCompleted is set under the same lock
					// queueNotify uses, so a marker added afterwards always causes a new
					// submission.
					if(this.notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						break;
					}
					else
						this.notifyQueue.remove(0);
				}

				List publishedClients = this.appInstance.getPlayStreamsByName(this.stream.getName());
				if(publishedClients != null)
				{
					Iterator iter = publishedClients.iterator();
					while(iter.hasNext())
					{
						IMediaStream msStream = (IMediaStream)iter.next();
						Client client = (Client)msStream.getClient();
						client.doIdle();
					}
				}
			}			
		}
	}
	
	/**
	 * Codec ids are read under the config map locks so they pair with the writes in the add
	 * methods.
	 */
	public int getVideoCodecId()
	{
		synchronized (this.videoConfigPackets)
		{
			return this.videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized (this.audioConfigPackets)
		{
			return this.audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (this.audioConfigPackets)
		{
			this.videoCodecId = codecId;
		}		
	}
	
	public void setAudioCodecId(int codecId)
	{
		synchronized (this.audioConfigPackets)
		{
			this.audioCodecId = codecId;
		}		
	}

	/**
	 * Reports whether the requested media types can be played. A type counts as ready once its
	 * codec id is known. AAC audio and H.264 video also need at least one config map entry, and
	 * null markers count toward that. Media types not requested count as ready. Example: audio
	 * checked, id 10, empty map gives false.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean bReady = true;
		
		// determine if the stream is ready
		if (checkAudio)
		{
			// need to do an audio check
			int audioId = this.getAudioCodecId();
			if (audioId != -1)
			{
				// for AAC check that a codec config packet was received
				if (audioId == 10)
				{
					int audioCount = 0;
					synchronized (this.audioConfigPackets)
					{
						audioCount = this.audioConfigPackets.size();
					}

					if (audioCount <= 0)
						bReady = false;						
				}
			}
			else
				bReady = false;
		}
		
		if (checkVideo)
		{
			// need to do a video check
			int videoId = this.getVideoCodecId();
			if (videoId != -1)
			{
				// for H.264 check that a codec config packet was received
				if (videoId == 7)
				{
					int videoCount = 0;
					synchronized (this.videoConfigPackets)
					{
						videoCount = this.videoConfigPackets.size();
					}

					if (videoCount <= 0)
						bReady = false;						
				}
			}
			else
				bReady = false;
		}

		return bReady;
	}
	
	/**
	 * A value of 0 or less turns off the packet count cap in trim and leaves only the time-window
	 * trimming.
	 */
	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}
}
