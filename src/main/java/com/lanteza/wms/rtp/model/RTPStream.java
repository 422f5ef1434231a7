/*
 * Manages one RTP/RTSP stream: its tracks, the server media stream it drives, the file reader used
 * for non-live content, and the SDP and RTP-Info text sent to clients. Before getAppInstance can
 * return anything, setSession must be called, and the application and instance names must be
 * non-null. On its first success, getAppInstance copies the application's RTP and RTSP settings
 * into fields. describe probes the source for its last audio and video packets, creates one track
 * per codec it can packetize (or a single combined track), and builds SDP text. createStream then
 * obtains a clientless media stream, play or record goes through playOrRecord to seek and start
 * it, idle is polled to enforce the session timeout and pump playback, and shutdown tears
 * everything down. Most fields are guarded by streamLock; the idle counters have their own
 * touchLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Most mutable state is guarded by streamLock. createStream also hands this lock to the RTP
 * player, so the player and this stream serialize on the same monitor. Fields read without the
 * lock rely on being set during setup, before concurrent use begins.
 */
public class RTPStream
{
	/**
	 * Sections that an extra SDP line can target. describe writes STREAM lines at session level,
	 * AUDIO lines inside the audio media block, and VIDEO lines inside the video block and also
	 * inside the single combined MPEG-TS block.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * playOrRecord writes its requested mode only while the mode is still MODE_UNKNOWN, so the
	 * first play or record call fixes it unless setMode is called directly.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Values returned by avSyncNameToId; 0 means no name prefix matched. isAVSyncNonSR treats both
	 * SYSTEMCLOCK and RTPTIMECODE as sync methods that do not use sender reports.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	/**
	 * Tracks keyed by track id. addTrack and describe fill this map, clearTracks and shutdown
	 * empty it, and every lookup, pause, announce and RTP-Info method iterates it.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Second track map, kept apart from tracks. When it is non-empty, getMetadataPacket describes
	 * these tracks instead of the public ones. clearTracks and shutdown do not touch it.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a client-facing track control id to a track id. A later addTrackId call for the same
	 * control id replaces the earlier mapping.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream mediaStream = null;
	private String streamId = null;
	/**
	 * Monitor that guards tracks, the maps, the media stream and reader references, and the VOD
	 * timecode fields. playOrRecord nests the media stream's own monitor inside it, so other code
	 * must take these locks in the same order.
	 */
	private Object streamLock = new Object();
	/**
	 * Loaded from the RTP properties in getAppInstance, and only exposed through the getter and
	 * setter here.
	 */
	private boolean resyncAudioVideoOnSR = false;
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Track ids for which a metadata packet has already been sent. checkSendMetadata sends at most
	 * one packet per id until resetSentMetadataFlag empties the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * The initial name values come from library string lookups. setAppName and setAppInstanceName
	 * must supply real names before getAppInstance can resolve the instance.
	 */
	private String appName = Base64.copyValueOf("", 648 / 127);
	private String appInstanceName = FileChunk.getChars(419 / 72, "");
	private String streamName = Base64.copyValueOf("", 920 / 146);
	private String streamNameLogging = FileChunk.getChars(358 / 83, "");
	private String streamExt = Base64.copyValueOf("", 126 - 115);
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	/**
	 * Default RTSP address values. On its first successful resolution, getAppInstance overwrites
	 * them with application settings, then with any RTP property overrides.
	 */
	private String rtspConnectionIpAddress = FileChunk.getChars(-33 - -53, "");
	private String rtspConnectionAddressType = FileChunk.getChars(47 - 5, "");
	private String rtspOriginIpAddress = FileChunk.getChars(35 * 61, "");
	private String rtspOriginAddressType = Base64.copyValueOf("", 37 * 37);
	private boolean rtspAlwaysUseSDPPorts = false;
	/**
	 * A value of -1 means unset. These session fields are only stored and returned here.
	 */
	private long streamSessionId = -1L;
	private long streamSessionVersion = -1L;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	/**
	 * Created lazily by getUDPTransport and reused afterwards. shutdown unbinds it and clears it,
	 * so the next call builds a new transport.
	 */
	private IUDPTransport udpTransport = null;
	/**
	 * createStream replaces this default with the application's setting. The first playOrRecord
	 * call replaces it with SYSTEMCLOCK when the stream has at most one track.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Overwritten by createStream from the application instance. It is only stored and returned
	 * here.
	 */
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * startTimeMillis and baseTimecode anchor getNormalizedNTPTimecode. The first source timecode
	 * it sees becomes the base, so later timecodes map to offsets from this object's creation
	 * time.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long baseTimecode = -1;
	
	/**
	 * Used here only as the monitor for lockRepeaterStreams and unlockRepeaterStreams, which
	 * serializes acquiring and releasing the repeater streams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	/**
	 * Media caster items acquired by lockRepeaterStreams. unlockRepeaterStreams releases each of
	 * them.
	 */
	private List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call, even when that call returns before acquiring
	 * anything, so later lock calls do nothing. unlockRepeaterStreams does nothing while this flag
	 * is false.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Guards the one-time copy of application settings in getAppInstance. It stays false if that
	 * copy throws, so the next call retries.
	 */
	private boolean appInstanceLoaded = false;
	/**
	 * isPublishStreamReady reports ready once the live stream's elapsed time passes this value. A
	 * value of zero or less disables that shortcut.
	 */
	private int publishReadyTimeout = 10000;
	
	/**
	 * Class name used by createMetadataProvider. When it is null, the built-in getMetadataPacket
	 * is used.
	 */
	private String metadataProviderClass = null;
	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the value describe actually decides
	 * on for this stream, and transportFindBestMatch and switchSetupToMPEGTS read it.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether isPublishStreamReady needs an audio or a video packet before reporting ready.
	 * lockRepeaterStreams can override both from media caster properties.
	 */
	private boolean requireAudioPacket = true;
	private boolean requireVideoPacket = true;
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Raw SDP lines added by putRTSPSessionExtraLine. describe appends them in insertion order to
	 * the section each one targets.
	 */
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next interleave channel to hand out. getAutoAllocateInterleavePorts advances it by two per
	 * call.
	 */
	private int nextInterleavePort = 0;
	/**
	 * Chooses the source: a live stream looked up by name, or the file reader. getAppInstance sets
	 * it from the stream type definition only when that definition contains the key.
	 */
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true, createStream opens the file reader right away for non-live streams. When false,
	 * mediaReader stays null and describe answers 404 for non-live content.
	 */
	private boolean openReaderOnCreate = true;
	/**
	 * Idle timeout that idle enforces. The application setting overwrites it, and zero or less
	 * turns the timeout check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaxPendingWriteBytes = 0;
	/**
	 * touch increments touchCounter. isTimeout compares it with lastTouchCounter and measures
	 * idleness from lastIdleTime, all under touchLock, so touching never contends with streamLock.
	 */
	private long touchCounter = 0;
	private Object touchLock = new Object();
	private long lastTouchCounter = -1;
	private long lastIdleTime = -1;
	/**
	 * Starts true. playOrRecord clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Raised by playOrRecord when a started stream is played again without a resume. Other code
	 * reads and clears it through the getter and setter.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of the first successful playOrRecord. After that, start-up setup is skipped
	 * and later plays count as restarts or seeks.
	 */
	private boolean streamStarted = false;
	/**
	 * VOD timecodes in milliseconds. playOrRecord sets the start to the position the seek actually
	 * reached and the last time to the same value. vodPlayLen is set only when the requested stop
	 * matches the file's duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	/**
	 * When set, playOrRecord skips seeking and RTP-Info, idle does not pump the player, and
	 * describe takes its multicast host, ports, TTL and MPEG-TS choice from it.
	 */
	private RTPDestination rtpDestination = null;
	private String sdpLang = Base64.copyValueOf("", -63 - 22);
	/**
	 * Managed UDP delivery settings, loaded from the RTP properties and only exposed through
	 * getters and setters.
	 */
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	/**
	 * One extra SDP line together with the SDP section it belongs to; targetType holds one of the
	 * SDPLOCATION values.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int targetType = RTPStream.SDPLOCATION_STREAM;

		public RTSPExtraLine(int targetType, String line)
		{
			this.targetType = targetType;
			this.line = line;
		}
	}

	/**
	 * Creates no stream or tracks. getVHost and getAppInstance return null until setSession
	 * supplies a session.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back reference before storing it. A track with the same id replaces the
	 * earlier one, so a repeated describe rebuilds tracks under the same ids.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns the removed track, or null when no track has that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			ret = tracks.remove(trackId);
		}
		return ret;
	}

	/**
	 * Same as addTrack, but stores into internalTracks, which only getMetadataPacket reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			ret = internalTracks.remove(trackId);
		}
		return ret;
	}

	/**
	 * Clears only the public tracks; internalTracks keeps its entries.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * The byte count is dropped when no media stream exists yet or after shutdown.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if (mediaStream != null)
				mediaStream.incrementMediaInBytes(bytes);
		}
	}
	
	/**
	 * Matches a track when the requested id ends with the track's id, or equals it ignoring case.
	 * The first match in hash-map order wins. For example, "trackID=11" ends with both "1" and
	 * "11", so with tracks "1" and "11" either one may be returned.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (trackId.endsWith(track.getTrackId()))
					ret = track;
				else if (trackId.equalsIgnoreCase(track.getTrackId()))
					ret = track;
				
				if (ret != null)
					break;
			}
		}
		return ret;
	}
	
	/**
	 * Exact-id lookup; returns null when no track has that id.
	 */
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			ret = tracks.get(trackId);
		}
		return ret;
	}

	public void addTrackId(String trackControlId, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(trackControlId, trackId);
		}
	}
	
	/**
	 * Returns null when the control id was never registered.
	 */
	public String getTrackId(String trackControlId)
	{
		String ret = null;
		synchronized(streamLock)
		{
			ret = trackIds.get(trackControlId);
		}
		return ret;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(streamLock)
		{
			ret.addAll(tracks.keySet());
		}
		return ret;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	/**
	 * Null before createStream and again after shutdown.
	 */
	public IMediaStream getStream()
	{
		IMediaStream ret = null;
		synchronized(streamLock)
		{
			ret = mediaStream;
		}
		return ret;
	}
	
	/**
	 * Returns the first audio track in hash-map order, or null. getVideoTrack and getStreamTrack
	 * below follow the same pattern.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					ret = track;
					break;
				}
			}
		}
		return ret;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					ret = track;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * When such a track exists, getRTPInfo returns an empty result.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack ret = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					ret = track;
					break;
				}
			}
		}
		return ret;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String ret = null;
		synchronized(streamLock)
		{
			ret = streamInfo.get(key);
		}
		return ret;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
	}
	
	/**
	 * Copies the session reference under the lock, then calls into it outside the lock so the
	 * vhost lookup is not done while holding streamLock.
	 */
	public IVHost getVHost()
	{
		IVHost ret = null;
		RTPSession session = null;
		
		synchronized(streamLock)
		{
			session = this.session;
		}
		
		if (session != null)
			ret = session.getVHost();
		
		return ret;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without streamLock.
	 */
	public boolean streamExists()
	{
		return mediaStream != null;
	}
	
	/**
	 * With no media caster type configured, the stream is ready at once. Without an app instance
	 * it is not ready, and non-live streams are ready at once. A live stream needs its named
	 * stream to exist, and then either the timeout shortcut or the stream's own readiness check
	 * combined with the required packets.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ret = false;
		
		String mctype = getMediaCasterType();
		if (mctype == null)
		{
			ret = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean live = isLive();
				if (!live)
				{
					ret = true;
				}
				else
				{
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (live)
					{
						// A live stream that is not yet in the application's stream map counts as
						// not ready.
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return ret;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return ret;
					}
					
					// Example: with the default 10000 and a stream published 10500 ms ago, the
					// stream is ready even if no audio or video packet has arrived.
					if (publishReadyTimeout > 0 && stream.getElapsedTime().getTime() > publishReadyTimeout)
					{
						ret = true;					
					}
					else if (stream.isPublishStreamReady(requireAudioPacket, requireVideoPacket))
					{
						// The returned array holds, in order, the last audio packet, the last
						// video packet, and their two codec config packets. Only the first two
						// matter here. For example, if requireAudioPacket is true and the stream
						// holds only video, audioPacket is null and the result is false.
						AMFPacket packets[] = getLastPacketsByType(stream);					
						AMFPacket audioPacket = packets[0];
						AMFPacket videoPacket = packets[1];
						ret = true;
						
						if (requireAudioPacket && audioPacket == null)
							ret = false;

						if (requireVideoPacket && videoPacket == null)
							ret = false;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Acquires one media caster stream per name so the repeater sources stay alive while this
	 * stream uses them. The acquired items are kept for unlockRepeaterStreams to release.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			// A second call returns here even when the first call acquired nothing.
			if (repeaterStreamsLocked)
				return;
			
			repeaterStreamsLocked = true;
			String mctype = getMediaCasterType();
			// Without a media caster type there is nothing to acquire, but the locked flag stays
			// set.
			if (mctype == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mctype);
			// The boolean is read from the media caster definition, and only when that definition
			// exists. When it is true, each name is remapped before acquisition.
			boolean createTcUrl = mediaCasterItem != null && mediaCasterItem.getProperties().getPropertyBoolean(FileChunk.getChars(12 + 13, ""), false);
			if (mediaCasterItem == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.copyValueOf("", 34 - 6) + mctype);
				return;
			}
			
			// Each requirement is read from the media caster definition first, and the
			// application's media caster properties then override it. The current value is the
			// fallback at both steps.
			requireAudioPacket = mediaCasterItem.getProperties().getPropertyBoolean(Base64.copyValueOf("", -36 - 39), requireAudioPacket);
			requireAudioPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.copyValueOf("", 438 / 130), requireAudioPacket);
			
			requireVideoPacket = mediaCasterItem.getProperties().getPropertyBoolean(Base64.copyValueOf("", 112 - 38), requireVideoPacket);
			requireVideoPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(-13 - 4, ""), requireVideoPacket);

			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// The write lock covers all the acquisitions, and the finally block releases it even
			// if one throws. An exception skips the remaining names.
			lock.writeLock().lock();
			try
            {
				for(String streamName : streamNames)
				{
					// When the name is remapped, this stream's own name is replaced. With several
					// names, the last mapped name is the one kept.
					if (createTcUrl)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						setStreamName(streamName);
					}
					
					// A null result is not recorded, so only real items are released later.
					MediaCasterStreamItem streamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
					if (streamItem != null)
						repeaterStreamItems.add(streamItem);
				}
            }
            catch (Exception e)
            {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(33 + 71, "") + e.toString());
            }
            finally
            {
            	lock.writeLock().unlock();
            }

			// Logs every requested name, including any whose acquisition returned null.
			for(String streamName : streamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.copyValueOf("", -1 - -52) + streamName);
			}
		}
	}
	
	/**
	 * Releases every item lockRepeaterStreams acquired, under the media caster stream map's write
	 * lock, then logs the media caster id of each released item.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterStreamsLocked)
				return;
			
			// Returns here when nothing was acquired or no app instance can be resolved; in both
			// cases nothing is released.
			if (repeaterStreamItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			
			List<String> repeaterStreamNames = new ArrayList<String>();
			
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
            {
				for(MediaCasterStreamItem streamItem : repeaterStreamItems)
				{
					if (streamItem == null)
						continue;
					streamItem.release();
					repeaterStreamNames.add(streamItem.getMediaCasterId());
				}
            }
            catch (Exception e)
            {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.copyValueOf("", 43 * 15) + e.toString());
            }
            finally
            {
            	lock.writeLock().unlock();
            }

			for(String streamName : repeaterStreamNames)
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(19 * 57, "") + streamName);
		}
	}

	/**
	 * The stream type comes from this stream, or from the application's default when unset. Its
	 * definition gives a default, which the application's stream properties can then override. It
	 * returns null without an app instance or a matching definition, and in the latter case the
	 * application property is not consulted.
	 */
	public String getMediaCasterType()
	{
		String ret = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();

			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null )
			{
				String mediaCasterType = streamItem.getProperties().getPropertyStr(Base64.copyValueOf("", -39 - -56), ret);			
				ret = appInstance.getStreamProperties().getPropertyStr(Base64.copyValueOf("", -30 - 39), mediaCasterType);
			}
		}		
		
		
		return ret;
	}

	/**
	 * The factory picks a reader by file extension. The reader is initialised with the
	 * application's storage path, and opened only when open is true. If init or open throws, the
	 * error is logged and the reader created so far is still returned.
	 */
	private final IMediaReader openStreamReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;
		try
		{
			String streamSourcePath = null;
			
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				streamSourcePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamSourcePath, streamName);
				
				if (open)
					mediaReader.open(streamSourcePath, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(3 * 57, "") + e.toString());
		}
		
		return mediaReader;
	}
	
	/**
	 * Does anything only while no media stream exists, so after a success a second call returns
	 * false until shutdown clears the stream. The result is true even when the reader could not be
	 * opened.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean ret = false;
		try 
		{
			synchronized(streamLock)
			{
				if (mediaStream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// The A/V sync method and RTCP wait time are copied from the application
						// here, before any playOrRecord call can change the sync method.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						
						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// The mode must already be MODE_PUBLISH, through setMode, for the
						// configured stream type to be used. Otherwise the stream type is replaced
						// by a fixed play type.
						if (!isModePublish())
							streamType = FileChunk.getChars(-54 - -46, "");
						
						// A clientless stream takes the next free index in the application's
						// stream map, and that index is logged below.
						mediaStream = streams.getStreamClientless(streamIndex, streamType);
						if (mediaStream != null)
						{
							mediaStream.setRTPStream(this);
							
							// Gives the RTP player the same monitor as this object, so player
							// callbacks and stream changes serialize.
							RTPPlayer player = getStreamRTPPlayer();
							if (player != null)
								player.setLock(streamLock);

							appInstance.getModFunctions();
							// The vhost, application and instance names are stored as global log
							// values before the info entry, so that entry carries them.
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 243 / 47), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1384 / 202, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 * 57, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, mediaStream, Base64.copyValueOf("", 69 + 10), "", 200, Base64.copyValueOf("", -45 + 81) + streamType + Base64.copyValueOf("", -30 - 62) + streamIndex);

							// Only non-live streams get a file reader. Live streams are looked up
							// by name whenever they are needed.
							if (openReaderOnCreate)
							{
								if (!isLive())
									mediaReader = openStreamReader(appInstance, mediaStream, getStreamName(), getStreamExt(), true);
							}
							
							ret = true;
						}
					}
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 49 + 49) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Releases the repeater streams first, outside streamLock. It then tears down, in order:
	 * tracks, reader, media stream, the stream-map entry and the UDP transport. Each stage has its
	 * own try, so one failure does not skip the later stages. At the end the fields are cleared,
	 * so createStream can build a new stream.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();
		
		try 
		{
			synchronized(streamLock)
			{
				// Iterates a copy, so a track whose shutdown calls removeTrack on this same thread
				// cannot disturb the iteration.
				List<RTPTrack> theTracks = new ArrayList<RTPTrack>();
				theTracks.addAll(tracks.values());
				
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream mediaStream = this.mediaStream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();

				// Built once from the snapshot values and reused by every error log below, so each
				// failure can be traced to this stream's reader, stream, transport and instance.
				String contextStr = Base64.copyValueOf("", 54 - 15) + mediaReader + Base64.copyValueOf("", 11 * 57) + mediaStream + FileChunk.getChars(34 + 28, "") + udpTransport + Base64.copyValueOf("", 223 / 43) + appInstance + "";
				
				// A failing track is logged, and the remaining tracks still shut down.
				for(RTPTrack track : theTracks)
				{
					try
	                {
						track.shutdown(status);
	                }
	                catch (Exception e)
	                {
	    				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 384 / 119) + contextStr + FileChunk.getChars(26 + 110, "") + e.toString());
	                }
				}
				
				if (mediaReader != null)
				{
					try 
					{
						mediaReader.close();
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 4 - -38) + contextStr + FileChunk.getChars(40 - -14, "") + e.toString());
					}
				}
				
				if (mediaStream != null)
				{
					try
	                {
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 24 - 46), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 500 / 129), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 443 / 105), appInstance.getName());
						}
						
						// Logs a play-stop event or an unpublish event, depending on whether the
						// stream was playing.
						if (mediaStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(29 * 9, ""), "", 200, mediaStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(18 + 88, ""), "", 200, mediaStream.getName());
	                }
	                catch (Exception e)
	                {
	    				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 251 / 45) + contextStr + Base64.copyValueOf("", 562 / 146) + e.toString());
	                }
					
					try 
					{
						// After closing, a published stream goes through publish and
						// stopPublishing, while a played stream is removed from the application's
						// play streams by name.
						mediaStream.close();
						
						if (!mediaStream.isPlay())
						{
							mediaStream.publish();
							mediaStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(mediaStream);
						}
						
						if (mediaStream.isPlay())
						{
							// Clearing the flag before notifying means the stop notification is
							// sent only once for this stream.
							if (mediaStream.isSendPlayStopLogEvent())
							{
								mediaStream.setSendPlayStopLogEvent(false);
								mediaStream.notifyActionStop();
							}
						}
						else
							mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
							
					}
					catch (Exception e) 
					{
						// Logs the top stack frame of the cause when one exists, otherwise of the
						// exception itself, which points to where the close failed.
						Throwable rootCause = e.getCause() != null ? e.getCause() : e;
						String stackStr = Base64.copyValueOf("", 507 / 131);
						StackTraceElement stack[] = rootCause.getStackTrace();
						if (stack != null && stack.length > 0)
						{
							stackStr = stack[0].getClassName() + "" + stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber() + "";
						}

						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 20 - -7) + contextStr + "" + stackStr + Base64.copyValueOf("", -3 + 38) + e.toString());
					}

					// The stream is removed from the application's stream map by its source, so
					// its index can be reused.
					try
	                {
						if (appInstance != null)
							appInstance.getStreams().removeStream(mediaStream.getSrc());
	                }
	                catch (Exception e)
	                {
	    				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 811 / 129) + contextStr + Base64.copyValueOf("", -56 - 25) + e.toString());
	                }
				}
				
				try
                {
					if (udpTransport != null)
						udpTransport.unbindAll();
                }
                catch (Exception e)
                {
    				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(596 / 162, "") + contextStr + FileChunk.getChars(901 / 242, "") + e.toString());
                }
				
				// Clearing these fields makes streamExists false and lets createStream run again.
				this.mediaReader = null;
				this.mediaStream = null;
				this.udpTransport = null;
				
				tracks.clear();
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", -54 - -6) + e.toString());
		}
	}

	/**
	 * Returns null while the session, vhost, application name or instance name is missing, or when
	 * the vhost has no such application. The lookup runs under the vhost's application write lock.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost == null)
			return appInstance;
		
		if (appName == null)
			return appInstance;
		
		if (appInstanceName == null)
			return appInstance;
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try 
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(41 * 5, "") + appName + FileChunk.getChars(188 / 38, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(3 - 28, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		// Loads the settings once, using a double check under streamLock so that concurrent first
		// calls load them only once.
		if (appInstance != null && !appInstanceLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!appInstanceLoaded)
					{
						WMSProperties props = appInstance.getRTPProperties();
					
						// Application-level RTSP addresses are copied first. The RTP properties
						// below then override each one, using the value just copied as the
						// fallback.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
					
						setRTSPBindIpAddress(props.getPropertyStr(Base64.copyValueOf("", 45 * 61), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.getChars(57 - 55, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.getChars(332 / 58, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(FileChunk.getChars(56 - 33, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(Base64.copyValueOf("", 231 / 64), getRTSPOriginAddressType()));
						
						// Every property read passes the current field value as its default, so a
						// missing key keeps the default set when the field was declared.
						publishReadyTimeout = props.getPropertyInt(FileChunk.getChars(30 + 109, ""), publishReadyTimeout);
						
						metadataProviderClass = props.getPropertyStr(FileChunk.getChars(-39 - 40, ""), metadataProviderClass);
						forceMPEGTSOut = props.getPropertyBoolean(Base64.copyValueOf("", 103 - 40), forceMPEGTSOut);
						forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.getChars(33 * 57, ""), forceRTSPInterleaved);
						udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.getChars(23 * 5, ""), udpManagedDeliveryDelay);
						udpManagedDeliveryCount = props.getPropertyInt(Base64.copyValueOf("", 79 + 61), udpManagedDeliveryCount);
						
						rtspSessionName = props.getPropertyStr(Base64.copyValueOf("", 55 + 75), rtspSessionName);
						rtspSessionDescription = props.getPropertyStr(FileChunk.getChars(1135 / 189, ""), rtspSessionDescription);
						
						sendSDESEvents = props.getPropertyBoolean(Base64.copyValueOf("", 51 * 61), sendSDESEvents);
						openReaderOnCreate = props.getPropertyBoolean(FileChunk.getChars(344 / 51, ""), openReaderOnCreate);
						rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.getChars(33 * 25, ""), rtspAlwaysUseSDPPorts);
						
						rtpIgnoreProfileLevelId = props.getPropertyBoolean(FileChunk.getChars(-50 - 53, ""), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.getChars(114 - 96, ""), resyncAudioVideoOnSR);
						
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// Needs the vhost to be a VHost. Otherwise the ClassCastException is
						// caught, appInstanceLoaded stays false, and the load is attempted again
						// on the next call.
						StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamDef != null)
						{
							WMSProperties types = streamDef.getProperties();
							// The live flag changes only when the stream type definition contains
							// the key, so a value set through setLive survives otherwise.
							if (types.containsKey(FileChunk.getChars(-26 - -64, "")))
								live = types.getPropertyBoolean(Base64.copyValueOf("", 72 + 39), live);
						}						
						
						appInstanceLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 39 * 43) + e.toString());
				e.printStackTrace();
			}
		}
		
		return appInstance;
	}

	public boolean isPaused()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = this.paused;
		}
		return ret;
	}
	
	/**
	 * Converts the reader's milliseconds to seconds, for example 125500 to 125.5. Returns -1 when
	 * there is no reader or the reader reports a duration that is not positive.
	 */
	public double getDuration()
	{
		double duration = -1;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long d = mediaReader.getDuration();
				if (d > 0)
					duration = (double)d/1000;
				
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = resetPlayStream;
		}
		return ret;
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Requires mediaStream to be non-null. Returns the internal player only when the stream's
	 * player is a MediaStreamRTPPlay, otherwise null.
	 */
	private final RTPPlayer getStreamRTPPlayer()
	{
		RTPPlayer player = null;
		IMediaStreamPlay streamPlay = mediaStream.getPlayer();
		if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
			player = ((MediaStreamRTPPlay)streamPlay).getInternalPlayer();
		
		return player;
	}
	
	/**
	 * The result starts with the requested range and returns unchanged if createStream has not
	 * made a stream. Otherwise, under streamLock, it seeks VOD content, builds RTP-Info, starts
	 * publishing or playing on the first call, logs and notifies listeners, and marks the stream
	 * started.
	 */
	private final RTPStreamPlayResult playOrRecord(RTPRequestStatus status, int mode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult ret = new RTPStreamPlayResult();
		ret.setRangeStart(rangeStart);
		ret.setRangeStop(rangeStop);
		
		if (mediaStream == null)
			return ret;
		
		try 
		{
			String rtpInfoStr = null;
			RTPInfo rtpInfo = null;
			
			synchronized(streamLock)
			{
				// The first caller's mode sticks, so a later record call on a play stream still
				// follows the play branches.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				boolean isSeekResume = false;

				// A negative start, as the no-range play and record overloads pass, on non-live
				// content means resume from the current reader position.
				if (rangeStart < 0 && !isLive())
					isSeekResume = true;
				
				// Restarting an already started stream without a resume asks the player to reset.
				paused = false;
				// if restarting, reset the stream
				if (streamStarted && !isSeekResume)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession session = getSession();

				// An explicit range is stored in the session, and a resume instead reports back
				// the range stored earlier. This relies on getSession being non-null.
				if (rangeStart >= 0)
				{
					session.setRTSPPlayRangeStart(rangeStart);
					session.setRTSPPlayRangeStop(rangeStop);
				}
				else
				{
					ret.setRangeStart(session.getRTSPPlayRangeStart());
					ret.setRangeStop(session.getRTSPPlayRangeStop());
				}
				
				boolean record = false;
				boolean append = mediaStream.isAppend();
				String playList = null;

				// Seeking and RTP-Info apply only to play mode without a fixed destination;
				// publish streams and destination-driven streams skip them.
				if (this.mode == MODE_PLAY)
				{
					if (rtpDestination == null)
					{
						// Non-live content played with a new range resets the VOD bookkeeping and
						// repositions the reader.
						if (!isLive() && !isSeekResume)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							
							IMediaReader mediaReader = getMediaReader();
							if (mediaReader != null)
							{
								if (rangeStart >= 0)
								{
									long rangeStartMS = Math.round(rangeStart * 1000);
									long rangeStopMS = Math.round(rangeStop * 1000);
									
									// vodPlayLen is set only when the requested stop is within 2
									// ms of the file's duration. For example, with a duration of
									// 60000, a stop of 60.0 gives 60000; a stop of 30.0 is 30000
									// ms away and leaves vodPlayLen at 0.
									if (rangeStopMS > 0 && Math.abs(mediaReader.getDuration()-rangeStopMS) <= 2)
										vodPlayLen = rangeStopMS;

									// A start of zero, or one that rounds to zero milliseconds,
									// rewinds instead of seeking.
									if (rangeStartMS > 0)
									{
										PlaylistSeekResult seekResult = mediaReader.seek(rangeStartMS, 3);
										// A failed seek falls back to a rewind, so playback starts
										// from zero rather than from a stale position.
										if (seekResult == null)
										{
											vodStartTimeTC = 0;
											mediaReader.rewind();
										}
										else
										{
											long seekTimeMS = 0;
									        // The selector is the constant 1, so the first case
									        // runs. It prefers the video stream position when the
									        // seek result has a valid one, and otherwise uses the
									        // general position.
									        switch (1)
									        {
									        case 1:
									    		if (seekResult.getVideoStreamPos() == null || !seekResult.getVideoStreamPos().isValid())
									    		{
													seekTimeMS = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
									    		}
									    		else
									    		{
													seekTimeMS = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
									    		}
									        	break;
									        case 3:
												seekTimeMS = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
									        	break;
									        case 4:
												seekTimeMS = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
									        	break;
									        default:
									        	break;
									        }
											
											// The start timecode is the position the seek actually
											// reached, which can differ from rangeStartMS. Seek
											// notifications and RTP-Info use this value.
											vodStartTimeTC = seekTimeMS;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();								
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();								
								}
							}
							vodLastTimeTC = vodStartTimeTC;						
						}
						
						RTPPlayer rtpPlayer = getStreamRTPPlayer();
						
						// Sequence numbers fall back to 1 when the stream has no RTP player.
						int videoSeq = 1;
						int audioSeq = 1;

						if (rtpPlayer != null)
						{
							videoSeq = rtpPlayer.getNextVideoSequence();	
							audioSeq = rtpPlayer.getNextAudioSequence();
						}

						if (isSeekResume)
						{
							long resumeAbsTime = -1;
							// On a resume, the player peeks ahead with a look-ahead window that
							// grows from 1000 to 8000 ms over eight tries. The first audio or
							// video packet found supplies the resume timecode. If none is found,
							// the range start stays unchanged and no RTP-Info is produced.
							List<AMFPacket> hasVideoPackets = null;
							
							// try multiple times to get new position after seek with increasing TC buffer
							for(int i=0;i < 8;i++)
							{
								hasVideoPackets = (List<AMFPacket>)(List)rtpPlayer.peekVODPackets(this, 1000+(i*1000));		
								for(AMFPacket packet : hasVideoPackets)
								{
									int packetType = packet.getType();
									// FLV tag types 8 (audio) and 9 (video); data packets are
									// skipped.
									if (packetType == 8 || packetType == 9)
									{
										resumeAbsTime = packet.getAbsTimecode();
										break;
									}
								}
								
								if (resumeAbsTime >= 0)
									break;
							}
							
							if (resumeAbsTime >= 0)
							{
								// Converts the resume timecode to seconds, for example 42500 ms to
								// 42.5, and resets VOD throttling to that point.
								ret.setRangeStart(resumeAbsTime/(double)1000);
								rtpInfoStr = formatRTPInfo(resumeAbsTime, videoSeq, audioSeq);
								rtpPlayer.resetVODThrottling(resumeAbsTime);
							}
						}
						else
						{
							// For a fresh range, RTP-Info comes from the last packets at or after
							// rangeStart, and the packet sequence targets from it are applied
							// after start-up below.
							rtpInfo = getRTPInfo(rangeStart, videoSeq, audioSeq);
							if (rtpInfo != null)
								rtpInfoStr = rtpInfo.rtpInfo;
						}
						
						ret.setRTPInfo(rtpInfoStr);
					}
				}

				// The stream's monitor is nested inside streamLock; other code must take them in
				// the same order.
				synchronized(mediaStream)
				{
					// Stream setup runs only for the first start. Later calls still log and notify
					// below.
					if (!streamStarted)
					{
						// The publish setup gives the stream its name, extension and query string,
						// tells the stream map about the publish, and only then starts publishing.
						if (isModePublish())
						{
							mediaStream.setOpen(true);
							mediaStream.setRecord(record);
							mediaStream.setAppend(append);
							mediaStream.setName(streamName);
							mediaStream.setExt(streamExt);
							mediaStream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(mediaStream);
							
							mediaStream.startPublishing();
						}
						else
						{
							// The play setup opens the stream with this name and resets,
							// interrupts and restarts its player, so playback begins cleanly.
							mediaStream.setOpen(true);
							mediaStream.setPlay(true);
							mediaStream.setName(streamName, playList, streamExt, streamQueryStr, 0, -1, 1);
							mediaStream.setIsPlaying(true);
							
							IMediaStreamPlay streamPlay = mediaStream.getPlayer();
							if (streamPlay != null)
							{
								streamPlay.reset(true);
								streamPlay.interruptPlay();
								streamPlay.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -41 - 45), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 44 - 27), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(112 + 126, ""), appInstance.getName());
			
					// Publishing logs a publish event each time and notifies listeners with the
					// record and append flags. record is always false in this method.
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(-17 - -19, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(4 + 100, ""), "", 200, streamName);
						getSession().clearLoggingValues();

						mediaStream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A second play of a started non-live stream counts as a seek. Each call
						// logs exactly one of three events: resume, seek or play.
						boolean eventIsSeek = false;
						if (streamStarted && !isLive())
							eventIsSeek = true;

						getSession().updateLoggingValues();
						if (isSeekResume)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.copyValueOf("", 126 + 5), "", 200, streamName);
						else if (eventIsSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(113 - 87, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.getChars(834 / 155, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						
						mediaStream.setSendPlayStopLogEvent(true);
						// The RTP session is registered with the application only on the first
						// start, so later calls do not register it twice.
						if (session != null && (!streamStarted))
							appInstance.registerPlayRTPSession(session);
						
						if (eventIsSeek)
						{
							mediaStream.notifyActionSeek(vodStartTimeTC);
						}
						else
						{
							mediaStream.notifyActionPlay(streamName, 0, -1, 1);
						}
					}
				}
				
				// Passes the sequence numbers of the probed packets to the RTP player as targets.
				// A value of -1 means no packet of that kind was found.
				if (rtpInfo != null)
				{
					IMediaStream mediaStream = getStream();
					if (mediaStream != null)
					{
						IMediaStreamPlay streamPlay = mediaStream.getPlayer();
						if (streamPlay != null && streamPlay instanceof MediaStreamRTPPlay)
						{
							if (rtpInfo.audioSeq >= 0)
								((MediaStreamRTPPlay)streamPlay).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
							if (rtpInfo.videoSeq >= 0)
								((MediaStreamRTPPlay)streamPlay).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
						}
					}
				}
				
				// At the first start, a stream with at most one track switches to system-clock
				// sync, replacing the value createStream copied from the application.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				streamStarted = true;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 784 / 130) + e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Passing -1 for both ends means no range. On non-live content that starts a resume in
	 * playOrRecord.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1, -1);
	}
	
	/**
	 * Runs playOrRecord in MODE_PUBLISH. The range is stored in or read back from the session, but
	 * it does not seek.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return playOrRecord(status, MODE_PUBLISH, rangeStart, rangeStop);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1, -1);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double rangeStart, double rangeStop)
	{
		return playOrRecord(status, MODE_PLAY, rangeStart, rangeStop);
	}

	public void attachToWMSSession(RtmpSessionInfo rtpSession)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(rtpSession);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtpSession)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(rtpSession);
			}
		}
	}
	
	/**
	 * Marks the stream paused and logs the pause, then pauses each track in hash-map order. It
	 * stops at the first track that leaves the status not good, so later tracks are not paused.
	 */
	public void pause(RTPRequestStatus status)
	{
		try 
		{
			synchronized(streamLock)
			{
				paused = true;
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.copyValueOf("", 86 + 53), "", 200, streamName);
				for (RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(101 - 36, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Iterates without streamLock and stops at the first track that leaves the status not good.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds a serialized AMF data message describing the stream. It holds a per-track list with
	 * timescale, sample type and codec details, top-level audio and video fields, and the stream
	 * info and attributes. It returns null if anything throws.
	 */
	public byte[] getMetadataPacket()
    {
	    byte[] ret = null;
	    try 
	    {
	    	AMFDataMixedArray amfMetadata = new AMFDataMixedArray();

	    	// create a default format-agnostic metadata packet
	    	IMediaStream mediaStream = getStream();
	    	// Defaults are the FLV codec ids 10 (AAC) and 7 (AVC/H.264), replaced by the published
	    	// stream's codec ids when a stream exists.
	    	int audioCodecId = 10;
	    	int videoCodecId = 7;
	    	if (mediaStream != null)
	    	{
	    		audioCodecId = mediaStream.getPublishAudioCodecId();
	    		videoCodecId = mediaStream.getPublishVideoCodecId();
	    	}

	    	AMFDataArray streamsMetadata = new AMFDataArray();
	    	
	    	// Internal tracks take precedence when present; otherwise the public tracks are
	    	// described.
	    	Iterator<RTPTrack> trackSet = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
	    	
	    	while(trackSet.hasNext())
	    	{
	            RTPTrack track = trackSet.next();

	            AMFDataObj streamMetadata = new AMFDataObj();
	            
	            streamMetadata.put(FileChunk.getChars(8 + 39, ""), new AMFDataItem(track.getTimescale()));
	            streamMetadata.put(FileChunk.getChars(104 + 113, ""), new AMFDataItem(Base64.copyValueOf("", 73 - 37)));
	            
	            AMFDataArray samplesMetadata = new AMFDataArray();
	            AMFDataObj sampleMetadata = new AMFDataObj();
	            sampleMetadata.put(FileChunk.getChars(47 * 13, ""), new AMFDataItem(track.getSampleType()));
	            samplesMetadata.add(sampleMetadata);
	            
	            streamMetadata.put(FileChunk.getChars(284 / 89, ""), samplesMetadata);
	            
	            // The codec config is written as a hex string and is the source for the AAC and
	            // H.264 details below.
	            byte[] codecConfig = track.getCodecConfig();
	            
	            if (track.isAudio())
	            {
	            	streamMetadata.put(FileChunk.getChars(66 + 120, ""), "");
	            	int channels = track.getChannelCount();
	            	int sampleRate = track.getTimescale();
	            	
		        	// For AAC, the decoded config replaces the track's channel count and sample
		        	// rate. The top-level audio keys are written once per audio track, so the last
		        	// audio track's values are kept.
		        	if (codecConfig != null)
		        	{
	            		streamMetadata.put(Base64.copyValueOf("", -15 - -42), BufferUtils.encodeHexString(codecConfig));
	            		if (audioCodecId == 10)
	            		{
		    		        AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		    		        if (aacFrame != null)
		    		        {
		    		        	streamMetadata.put(FileChunk.getChars(9 * 39, ""), aacFrame.toString());
		    		        	channels = aacFrame.getChannels();
		    		        	sampleRate = aacFrame.getSampleRate();
		    		        }
	            		}
		        	}
	
	        		String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
	            	amfMetadata.put(FileChunk.getChars(-45 - -11, ""), new AMFDataItem(channels));
	            	amfMetadata.put(Base64.copyValueOf("", 60 - 7), new AMFDataItem(sampleRate));
	            	amfMetadata.put(FileChunk.getChars(46 - 24, ""), new AMFDataItem(audioCodecStr));
	            }

	            if (track.isVideo())
	            {
	            	streamMetadata.put(Base64.copyValueOf("", 903 / 130), "");
	            	
	            	int width = track.getDisplayWidth();
	            	int height = track.getDisplayHeight();
	            	int frameWidth = track.getFrameWidth();
	            	int frameHeight = track.getFrameHeight();
	            	int trackWidth = track.getDisplayWidth();
	            	int trackHeight = track.getDisplayHeight();
	            	double frameRate = 0;
	            	
	            	// The avcC config supplies the profile level id and parameter-set strings. If
	            	// it cannot be split, those two entries are omitted, but the generic config
	            	// parse still runs.
	            	if (codecConfig != null)
	            	{
	            		H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
	            		
	            		if (configParts != null)
	            		{
	            			String profileLevelId = configParts.getProfileLevelIdStr();
	            			String spropParameterSets = configParts.getSpropParameterSetsStr();
	
			            	streamMetadata.put(FileChunk.getChars(580 / 96, ""), profileLevelId);
	            			streamMetadata.put(Base64.copyValueOf("", 237 / 36), spropParameterSets);
	            		}
	            		
	    		        ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
	    		        if (configInfo != null)
	    		        {
	    		        	streamMetadata.put(FileChunk.getChars(9 * 51, ""), configInfo.toString());
	    		        	// Dimensions come from the codec config only when the track reports
	    		        	// neither width nor height as positive. For example, a track reporting
	    		        	// 0x0 with a config of 1280x720 gets 1280x720.
	    		        	if (width <= 0 && height <= 0)
	    		        	{
		    		        	width = configInfo.getDisplayWidth();
		    		        	height = configInfo.getDisplayHeight();
		    		        	frameWidth = configInfo.getFrameWidth();
		    		        	frameHeight = configInfo.getFrameHeight();
		    		        	trackWidth = configInfo.getDisplayWidth();
		    		        	trackHeight = configInfo.getDisplayHeight();
	    		        	}
	    		        	frameRate = configInfo.getFrameRate();
	    		        }
	            	}

	        		String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);

	        		amfMetadata.put(FileChunk.getChars(-9 - -54, ""), new AMFDataItem(videoCodecStr));
	            	// Dimension fields are written only when both are positive, and a frame rate
	            	// only when it is above zero.
	            	if (width > 0 && height > 0)
	            	{
		        		amfMetadata.put(Base64.copyValueOf("", 33 * 49), new AMFDataItem(width));
		        		amfMetadata.put(Base64.copyValueOf("", 229 / 48), new AMFDataItem(height));
		        		amfMetadata.put(FileChunk.getChars(59 * 29, ""), new AMFDataItem(frameWidth));
		        		amfMetadata.put(Base64.copyValueOf("", 61 * 5), new AMFDataItem(frameHeight));
		        		amfMetadata.put(Base64.copyValueOf("", 9 * 61), new AMFDataItem(trackWidth));
		        		amfMetadata.put(Base64.copyValueOf("", -63 - -23), new AMFDataItem(trackHeight));
	            	}
	            	
    				if (frameRate > 0)
	            		amfMetadata.put(Base64.copyValueOf("", 38 + 77), new AMFDataItem(frameRate));
	            }

	            streamsMetadata.add(streamMetadata);
	    	}
	    	
	    	amfMetadata.put(FileChunk.getChars(11 + 93, ""), streamsMetadata);

	    	AMFDataObj streamInfoMetadata = new AMFDataObj();
	    	
	    	// Entries with null values are skipped. The stream attributes are nested as one object
	    	// inside the stream info object.
	    	Iterator<String> streamInfoKeys = streamInfo.keySet().iterator();	    	
	    	while(streamInfoKeys.hasNext())
	    	{
	            String theKey = streamInfoKeys.next();
	            String theValue = streamInfo.get(theKey);
	            if (theValue == null)
	            	continue;
	            streamInfoMetadata.put(theKey, new AMFDataItem(theValue));
	    	}
	    	
	    	AMFDataObj streamAttributesMetadata = new AMFDataObj();
	    	
	    	Iterator<String> streamAttribKeys = streamAttributes.keySet().iterator();	    	
	    	while(streamAttribKeys.hasNext())
	    	{
	            String theKey = streamAttribKeys.next();
	            String theValue = streamAttributes.get(theKey);
	            if (theValue == null)
	            	continue;
	            streamAttributesMetadata.put(theKey, new AMFDataItem(theValue));
	    	}		    	

	    	streamInfoMetadata.put(FileChunk.getChars(-11 - 43, ""), streamAttributesMetadata);
	    	
	    	amfMetadata.put(FileChunk.getChars(57 * 27, ""), streamInfoMetadata);
	    	
	    	// The message is a list whose first item is a name string and whose second is the
	    	// mixed array built above.
	    	AMFDataList metadata = new AMFDataList();
	    	metadata.add(new AMFDataItem(Base64.copyValueOf("", -44 - -51)));
	    	metadata.add(amfMetadata);
	    	
	    	ret = metadata.serialize();
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 5 * 53) + e.toString());
	        e.printStackTrace();
	    }
	    
	    return ret;
    }
	
	/**
	 * Loads the configured class by reflection and builds a new instance on every call, without
	 * caching it. Returns null when there is no app instance, no class name, or loading fails;
	 * failures are logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider ret = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || metadataProviderClass == null)
			return ret;
		
		try
        {
	        Class<?> clazz = Class.forName(metadataProviderClass);
	        if (clazz != null)
	        {
	        	ret = (IRTPMetadataProvider)clazz.newInstance();
	        	if (ret == null)
	        		WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(35 * 41, "") + metadataProviderClass);
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.copyValueOf("", 84 + 106) + metadataProviderClass);
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.copyValueOf("", 1186 / 231) + e.toString());
        }
		
		return ret;
	}

	/**
	 * Uses the custom provider's packet when one is configured, otherwise the built-in one. It
	 * writes the packet into the media stream as a data packet of type 18 (FLV script data) at
	 * currentMS. It requires a media stream; the exception otherwise is caught and logged.
	 */
	private final void sendMetadataPacket(long currentMS)
    {
	    try 
	    {
    		byte packetData[] = null;
    		IRTPMetadataProvider metadataProvider = createMetadataProvider();
    		
    		if (metadataProvider != null)
        		packetData = metadataProvider.getMetadataPacket(this);
    		else
        		packetData = getMetadataPacket();
    		
    		if (packetData != null)
    		{
    			mediaStream.setDataType(18);
    			mediaStream.setDataTC(currentMS, true);
    			mediaStream.setDataSize(packetData.length);
		    	mediaStream.startDataPacket();
		    	mediaStream.addDataData(packetData, 0, packetData.length);
    		}
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 19 * 35) + e.toString());
	        e.printStackTrace();
	    }
    }
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends one metadata packet the first time each track id is seen. Two tracks therefore produce
	 * two sends until resetSentMetadataFlag clears the set.
	 */
	public void checkSendMetadata(long currentMS, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadataPacket(currentMS);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Delegates to every public track, without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
        for (RTPTrack track : tracks.values())
        {
        	track.extractCodecConfigFromTrackInfo();
        }
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the transport lazily and reuses it afterwards, so isMulticast matters only on the
	 * first call after creation or shutdown. The order tried is a class named in the media
	 * stream's properties, then the server's port-sharing manager, then the built-in multicast or
	 * UDP class.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String transportClassName = null;
			
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
			{
				transportClassName = mediaStream.getProperties().getPropertyStr(isMulticast ? Base64.copyValueOf("", 56 - -9) : Base64.copyValueOf("", 550 / 151), transportClassName);
			}

			// A class that cannot be loaded or instantiated is logged, and the next source in the
			// order is tried.
			if (transportClassName != null)
			{
				try 
				{
					Class<?> clazz = Class.forName(transportClassName);
					if (clazz != null)
						udpTransport = (IUDPTransport)clazz.newInstance();
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(7 * 5, "") + transportClassName + FileChunk.getChars(52 - 36, "") + e.toString());
				}
				
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(116 + 60, "") + transportClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (portSharingManager != null)
					udpTransport = portSharingManager.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			// Tags the transport's logs with the application instance context when one resolves.
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the system-clock and RTP-timecode methods; false for sender-report sync and for
	 * unknown.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	public String getMetadataProviderClass()
	{
		return metadataProviderClass;
	}

	/**
	 * Returns a copy taken under the lock, so callers cannot change this stream's map.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> res = new HashMap<String, String>();
		synchronized(streamLock)
		{
			res.putAll(streamInfo);
		}
		return res;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> res = new HashMap<String, String>();
		synchronized(streamLock)
		{
			res.putAll(streamAttributes);
		}
		return res;
	}

	/**
	 * Lower-cases the name and tests three prefixes in order, so the first one that matches
	 * decides. Returns 0 when none matches, and throws when the name is null.
	 */
	public static int avSyncNameToId(String avSyncName)
	{
		int ret = 0;
		
		if (avSyncName.toLowerCase().startsWith(FileChunk.getChars(46 + 102, "")))
			ret = 1;
		else if (avSyncName.toLowerCase().startsWith(FileChunk.getChars(100 + 126, "")))
			ret = 2;
		else if (avSyncName.toLowerCase().startsWith(FileChunk.getChars(21 * 59, "")))
			ret = 3;
		
		return ret;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Polled with the RTSP network session. When the idle timeout has expired, it closes that
	 * session and any RTSP tunnelling POST sessions and returns. Otherwise, for a playing,
	 * non-publish stream without a fixed destination, it pumps one round of the player. step
	 * records progress for the warning logged on any exception.
	 */
	public void idle(IoSession session, RtmpResponseMessage msg)
	{
		int sessionTimeout = 0;
		String idleDebugComment = FileChunk.getChars(46 + 122, "");
		int step = 0;
		
		try
		{
			synchronized(streamLock)
			{

				// The timeout check needs both a network session and a positive timeout. Without
				// either, only the playback pump runs.
				if (session != null)
				{
					step = 1;
					sessionTimeout = getRTSPSessionTimeout();
					if (sessionTimeout > 0)
					{
						boolean timeout = isTimeout(System.currentTimeMillis(), sessionTimeout);
						step = 2;
						if (timeout)
						{
							RTPSession rtpSession = getSession();
							if (rtpSession != null)
							{
								// The session id, instance context and stream name are collected
								// into the warning and error logs, so a timed-out session can be
								// traced.
								idleDebugComment = rtpSession.getSessionId()+"";
							}
							
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
							{
								idleDebugComment += appInstance.getContextStr()+"";
							}
							
							IMediaStream mediaStream = getStream();
							if (mediaStream != null)
							{
								idleDebugComment += mediaStream.getName();
							}
						
							step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(11 * 27, "") + idleDebugComment + Base64.copyValueOf("", 293 / 54) + sessionTimeout);

							try
							{
								// Close failures are logged and do not stop the tunnelling cleanup
								// that follows.
								session.close();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(454 / 80, "") + idleDebugComment + Base64.copyValueOf("", 220 / 39) + e.toString());
							}

							step = 4;
							// Tunnelled RTSP has extra POST sessions registered in the vhost's RTP
							// context, and these are closed too so none outlive the timed-out
							// session.
							if (rtpSession != null)
							{
								String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								IVHost vhost = rtpSession.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch (Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.copyValueOf("", 787 / 210) + idleDebugComment + FileChunk.getChars(93 / 31, "") + e.toString());
										}
									}
								}
							}
							
							step = 5;

							// Returning here skips the playback pump for the timed-out stream.
							return;
						}
					}
				}
			
				step = 6;
				if (!isModePublish())
				{
					step = 7;
					IMediaStream mediaStream = getStream();
					if (mediaStream != null)
					{
						step = 8;
						if (mediaStream.isPlaying())
						{
							step = 9;
							IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
							if (mediaStreamPlay != null)
							{
								step = 10;
								// A fixed destination bypasses this pump. Otherwise the player
								// writes to msg's output stream, or gets null when msg is null,
								// and fills an eight-slot metrics array whose values are
								// discarded.
								if (rtpDestination == null)
								{
									long totalMetrics[] = new long[8];
									mediaStreamPlay.play(msg == null ? null : msg.getOutputStream(), null, null, null, totalMetrics);	
									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(99 + 31, "") + idleDebugComment + "" + step + FileChunk.getChars(24 - 32, "") + e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * Scans the live stream's packets from newest to oldest and keeps the first audio and the
	 * first video packet it can use. It stops as soon as it has both. For each, it also asks the
	 * stream for the codec config packet in effect at that packet's timecode.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream)
	{
		AMFPacket packets[] = new AMFPacket[4];
		int audioCodecId = mediaStream.getPublishAudioCodecId();
		int videoCodecId =mediaStream.getPublishVideoCodecId();
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;
		List<AMFPacket> amfPackets = mediaStream.getPlayPackets();
		if (amfPackets != null && amfPackets.size() > 0)
		{
			for(int i=amfPackets.size()-1;i >= 0;i--)
			{
				AMFPacket packet = amfPackets.get(i);
				int type = packet.getType();
				if (type == 8)
				{
					// For AAC, only a packet whose second byte is 1 is accepted, which is a raw
					// frame rather than a sequence header. Other codecs accept any packet of at
					// least 2 bytes. The video branch applies the same rule to AVC.
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int frameType = packet.getSecondByte();
						if (audioCodecId != 10 || frameType == 1)
						{
							audioPacket = packet;
							audioConfigPacket = mediaStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int frameType = packet.getSecondByte();
						if (videoCodecId != 7 || frameType == 1)
						{
							videoPacket = packet;
							videoConfigPacket = mediaStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}		

		}
		
		// Slots are audio, video, audio config and video config. Any of them stays null when
		// nothing suitable was found.
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioConfigPacket;
		packets[3] = videoConfigPacket;

		return packets;
	}

	/**
	 * Probes a file reader forward from rangeStart, treating a negative value as 0. It reads in
	 * windows whose end grows by 1000 ms per pass, up to twelve windows. For example, a start of
	 * 5.0 s reads up to 6000, then 7000, and so on up to 17000 ms.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
		AMFPacket packets[] = new AMFPacket[4];

		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		PlaylistCursor cursor = new PlaylistCursor();		
		long stats[] = new long[8];
		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();		
		
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		
		long rangeStartMS = rangeStart < 0 ? 0 : Math.round(rangeStart * 1000);
		long timeMSstep = 1000;
		long timeMSend = rangeStartMS+(timeMSstep * 12);
		long timeMS = rangeStartMS+timeMSstep;
		
		// The reader position is saved here and restored at the end, so this probe does not move
		// playback.
		IMediaReaderStreamPosition mediaReaderStreamPos = mediaReader.getStreamPosition();
		
		while(true)
		{
			// Each pass reads from the cursor up to the new maximum timecode into a fresh list.
			// Only the packets read in that pass are examined.
			amfPackets.clear();
			writeControl.setMaxTC(timeMS);
			mediaReader.writePackets(amfPackets, cursor, writeControl, writeResults, stats, null);
			
			for(int i=0;i < amfPackets.size();i++)
			{
				AMFPacket packet = amfPackets.get(i);
				int type = packet.getType();
				if (type == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int frameType = packet.getSecondByte();
						// An AAC or AVC packet whose second byte is 0 is a sequence header, and is
						// kept as the config packet. It can be replaced until the matching media
						// packet is found.
						if (FLVUtils.getAudioCodec(packet) != 10 || (frameType == 1))
							audioPacket = packet;
						else if (frameType == 0)	
							audioConfigPacket = packet;
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int frameType = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) != 7 || frameType == 1)
							videoPacket = packet;
						else if (frameType == 0)	
							videoConfigPacket = packet;
					}
				}				
				
				if (videoPacket != null && audioPacket != null)
					break;
			}
			
			// Stops once both media packets are found or the last window has been read. Either
			// media slot can still be null.
			if ((videoPacket != null && audioPacket != null) || (timeMS >= timeMSend))
				break;

			timeMS += timeMSstep;
		}
		
		mediaReader.setStreamPosition(mediaReaderStreamPos);
		
		packets[0] = audioPacket;
		packets[1] = videoPacket;
		packets[2] = audioConfigPacket;
		packets[3] = videoConfigPacket;

		return packets;
	}

	/**
	 * A value of 0 for mpegtsOut lets forceMPEGTSOut decide, unless a fixed destination decides
	 * first.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}
	
	/**
	 * Expands variables in the configured session name from a map holding the vhost name and home
	 * path, the application and instance names, and the stream name. Falls back to the stream name
	 * when no name is configured or expansion yields null.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String name = rtspSessionName;
		if (name != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.getChars(672 / 145, ""), appInstance.getVHost().getName());
			map.put(Base64.copyValueOf("", 18 + 121), appInstance.getVHost().getHomePath());
			map.put(Base64.copyValueOf("", 64 + 71), appInstance.getApplication().getName());
			map.put(Base64.copyValueOf("", 43 * 63), appInstance.getName());
			map.put(Base64.copyValueOf("", 24 - 44), getStreamName());
			name = SystemUtils.expandEnvironmentVariables(name, map);
		}
		if (name == null)
		{
			name = getStreamName();
		}
		return name;
	}
	
	/**
	 * Same expansion as the session name, but with no fallback. A null result means describe
	 * writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String description = rtspSessionDescription;
		if (description != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.getChars(107 - 90, ""), appInstance.getVHost().getName());
			map.put(FileChunk.getChars(75 - 65, ""), appInstance.getVHost().getHomePath());
			map.put(Base64.copyValueOf("", 1216 / 241), appInstance.getApplication().getName());
			map.put(FileChunk.getChars(21 - 3, ""), appInstance.getName());
			map.put(Base64.copyValueOf("", 3 * 29), getStreamName());
			description = SystemUtils.expandEnvironmentVariables(description, map);
		}
		return description;
	}
	
	/**
	 * Rebuilds the tracks as a single combined MPEG-TS track. It runs only when mpegtsOut is
	 * already true and the app instance, live stream or file reader, and packetizer are all
	 * available; otherwise it returns without touching the tracks. It uses the vhost's RTP context
	 * rather than the session's packetizer lookup that describe uses.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        int extPacketizerIndex = -1;

        	if (mpegtsOut)
        	{
        		// All public tracks are removed before the combined track is added, so no
        		// per-codec track is left behind.
        		clearTracks();
        		
    			boolean live = isLive();
    			IMediaStream mediaStream = null;
    			IMediaReader mediaReader = null;
    			if (live)
    			{
    				mediaStream = appInstance.getStreams().getStream(getStreamName());
    				if (mediaStream == null)
    					return;
    			}
    			else
    			{
    				mediaReader = this.mediaReader;
    				if (mediaReader == null)
    					return;
    			}
    			
    			AMFPacket packets[] = new AMFPacket[4];
    			if (live)
    			{
    				packets = getLastPacketsByType(mediaStream);
    			}
    			else
    			{
    				packets = getLastPacketsByType(mediaReader, -1);
    			}
    			
    			AMFPacket audioPacket = packets[0];
    			AMFPacket videoPacket = packets[1];
    			AMFPacket audioConfigPacket = packets[2];
    			AMFPacket videoConfigPacket = packets[3];

        		int packetizerItemPacketizerIndex = 0;
        		RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerItemPacketizerIndex);
            	if (packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 24 - -54) + packetizerItemPacketizerIndex);
            	}
            	else
            	{
                	IRTPPacketizer packetizerInstance = packetizerItem.getInstance(appInstance, getSession());
                	if (packetizerInstance == null)
                	{
                		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 60 + 9) + packetizerItemPacketizerIndex);
                	}
                	else
                	{
                		FileChunk.getChars(49 + 1, "");
                		RTPTrack track = new RTPTrack(FileChunk.getChars(53 * 5, ""));
                		addTrack(track);
        				// Track type 0 marks the combined track. The packetizer extracts audio and
        				// then video information into this same track.
        				track.setTrackType(0);
                		packetizerInstance.extractStreamInfo(track, audioPacket, audioConfigPacket);

                		packetizerInstance.extractStreamInfo(track, videoPacket, videoConfigPacket);
                		
                		// The timescale the packetizer reports for the combined track is stored on
                		// it.
                		RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(track, mediaStream, null, null, 0, extPacketizerIndex);
                		int timescale = describeInfo.getTimescale();

                		track.setRTPPacketizer(packetizerInstance);
                		track.setTimescale(timescale);
                	}
            	}
        	}
		}
	}

	/**
	 * Builds the SDP text and creates the tracks it describes. The status is set to 403 without an
	 * app instance, and to 404 when the live stream or file reader is missing. It returns null
	 * when nothing was appended. Tracks are added with fixed control ids, so a repeated describe
	 * replaces them rather than duplicating them.
	 */
	public String describe(RTPSession session, int mpegtsOut, RTPRequestStatus status)
	{
		StringBuffer sdpInfo = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
	        RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	        int extPacketizerIndex = -1;
			
			boolean multicast = false;
	        String connectionIp = rtspConnectionIpAddress;
	        String originAddressType = rtspOriginAddressType;
	        String hostAudio = null;
	        String hostVideo = null;
			int portCommon = 0;
			int portVideo = 0;
			int portAudio = 0;
			int multicastTTL = -1;
			
			// A fixed destination overrides the caller's MPEG-TS choice: 1 when it is a combined
			// stream, -1 otherwise. A multicast destination also supplies the connection host and
			// type, the per-media hosts, the TTL and the ports. Ports stay 0 unless the
			// destination gives a positive value.
			if (rtpDestination != null)
			{
	        	mpegtsOut = rtpDestination.isStream() ? 1 : -1;
	        	multicast = rtpDestination.isMulticast();
	        	if (multicast)
	        	{
	        		originAddressType = rtpDestination.getHostType();
	        		connectionIp = rtpDestination.getHost();
					hostAudio = rtpDestination.getAudioHost();
					hostVideo = rtpDestination.getVideoHost();
					multicastTTL = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						portAudio = rtpDestination.getAudioPort();
					
					if (rtpDestination.getVideoPort() > 0)
						portVideo = rtpDestination.getVideoPort();

					if (rtpDestination.getStreamPort() > 0)
						portCommon = rtpDestination.getStreamPort();
	        	}
			}
			
			// The caller's value has three states: positive forces MPEG-TS on, negative forces it
			// off, and zero uses the configured default. The outcome is stored for
			// transportFindBestMatch and switchSetupToMPEGTS.
			if (mpegtsOut > 0)
				this.mpegtsOut = true;
			else if (mpegtsOut < 0)
				this.mpegtsOut = false;
			else
				this.mpegtsOut = forceMPEGTSOut;
				
			boolean live = isLive();
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sdpInfo.length() == 0 ? null : sdpInfo.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sdpInfo.length() == 0 ? null : sdpInfo.toString();
				}
			}
				
			String hostType = Base64.copyValueOf("", -76 + 89);
			
			String multicastTTLStr = "";
			// The TTL is appended only for multicast with a positive TTL.
			if (multicast && multicastTTL > 0)
				multicastTTLStr = "" + multicastTTL;
			
			// Live content gets a fixed duration string. VOD content gets the reader's duration in
			// seconds, for example 90000 ms as 90.0.
			String duration = FileChunk.getChars(114 - 80, "");
			if (!live)
				duration = Base64.copyValueOf("", 39 - 13) + (double)mediaReader.getDuration()/1000;
			
        	// Requires a non-null session; its id and the session name are inserted into the
        	// session-level lines.
        	String sessionId = session.getSessionId();
			String sessionName = expandSessionName(appInstance);
        	String sessionDescription = expandSessionDescription(appInstance);
            
			sdpInfo.append(Base64.copyValueOf("", 46 - -35));
			// The session id is inserted twice, followed by the configured origin address type and
			// address. A multicast destination does not change these origin values.
			sdpInfo.append(FileChunk.getChars(732 / 112, "") + sessionId + " " + sessionId + Base64.copyValueOf("", 56 - 29) + rtspOriginAddressType + " " + rtspOriginIpAddress + FileChunk.getChars(1028 / 213, ""));
			sdpInfo.append(Base64.copyValueOf("", -64 - 25) + sessionName + Base64.copyValueOf("", 53 * 9));
			if (sessionDescription != null)
				sdpInfo.append(Base64.copyValueOf("", 801 / 137) + sessionDescription + Base64.copyValueOf("", 33 * 25));
			// The connection line is written only when an address is known. For multicast it
			// carries the destination host, its type, and the TTL suffix.
			if (connectionIp != null)
				sdpInfo.append(Base64.copyValueOf("", 729 / 234) + originAddressType + " " + connectionIp + multicastTTLStr + FileChunk.getChars(151 / 43, ""));
			sdpInfo.append(FileChunk.getChars(97 + 97, ""));
			sdpInfo.append(Base64.copyValueOf("", 95 + 92) + sdpLang + FileChunk.getChars(111 - 93, ""));
			sdpInfo.append(FileChunk.getChars(-1 - -45, "") + duration + Base64.copyValueOf("", 67 - 53));
			sdpInfo.append(FileChunk.getChars(794 / 127, ""));

			// Session-level extra lines come after the fixed session lines and before any media
			// block.
			if (rtspExtraLines.size() > 0)
			{
				for (RTSPExtraLine extraLine : rtspExtraLines)
				{
					if (extraLine.targetType != SDPLOCATION_STREAM)
						continue;
					sdpInfo.append(extraLine.line + Base64.copyValueOf("", 208 / 39));
				}
			}
			
			// The codecs offered in the SDP come from the newest live packets, or from the first
			// packets of the file.
			AMFPacket packets[] = new AMFPacket[4];
			if (live)
			{
				packets = getLastPacketsByType(mediaStream);
			}
			else
			{
				packets = getLastPacketsByType(mediaReader, -1);
			}
			

			
			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];
			AMFPacket audioConfigPacket = packets[2];
			AMFPacket videoConfigPacket = packets[3];
			
			// A codec id of -1 means no packet of that kind was found, and its media block is
			// skipped.
			int audioCodecId = -1;
			if (audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			int videoCodecId = -1;
			if (videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);
			IRTPPacketizer extPacketizerInstance = null;
			
			// The MPEG-TS path uses packetizer index 0 and builds one combined track whose media
			// block uses portCommon. The block is followed by video-targeted extra lines and the
			// control attribute.
			if (this.mpegtsOut)
			{
        		int packetizerItemPacketizerIndex = 0;
        		RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, packetizerItemPacketizerIndex);
            	if (packetizerItem == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 741 / 199) + packetizerItemPacketizerIndex);
            	}
            	else
            	{
                	IRTPPacketizer packetizerInstance = packetizerItem.getInstance(appInstance, session);
                	if (packetizerInstance == null)
                	{
                		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 27 * 23) + packetizerItemPacketizerIndex);
                	}
                	else
                	{
                		extPacketizerInstance = packetizerInstance;
                		
                		String trackControlId = Base64.copyValueOf("", 701 / 162);
                		RTPTrack track = new RTPTrack(FileChunk.getChars(31 * 47, ""));
                		addTrack(track);
                		track.setTrackType(0);
                		packetizerInstance.extractStreamInfo(track, audioPacket, audioConfigPacket);

                		packetizerInstance.extractStreamInfo(track, videoPacket, videoConfigPacket);
                		
                		RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(track, mediaStream, null, null, 0, extPacketizerIndex);
                		int timescale = describeInfo.getTimescale();

                		track.setRTPPacketizer(packetizerInstance);
                		track.setTimescale(timescale);
                		// The track is marked RTP-wrapped according to the fixed destination, when
                		// one is set.
                		if (rtpDestination != null)
                			track.setRTPWrapped(rtpDestination.isRTPWrapped());
                		
                		// add the stream
               			sdpInfo.append(FileChunk.getChars(63 * 17, "") + portCommon + " " + hostType + " " + describeInfo.getSDPTypeId() + FileChunk.getChars(708 / 109, ""));
               			sdpInfo.append(describeInfo.getSDPStr());

               			// add extra lines
               			if (rtspExtraLines.size() > 0)
               			{
               				for (RTSPExtraLine extraLine : rtspExtraLines)
               				{
               					if (extraLine.targetType != SDPLOCATION_VIDEO)
               						continue;
               					sdpInfo.append(extraLine.line + FileChunk.getChars(715 / 109, ""));
               				}
               			}
               			
               			sdpInfo.append(FileChunk.getChars(-13 - 27, "") + trackControlId + Base64.copyValueOf("", 819 / 201));
                	}
            	}
			}
			
			// Control ids are numbered from 1 in the order the blocks are written. With audio and
			// video, audio gets 1 and video gets 2; with video only, video gets 1.
			int trackCount = 1;
			
			// The audio packetizer is chosen by FLV codec id. A codec with no packetizer is
			// logged, and no track or media block is created for it.
			if (!this.mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 91 + 105) + audioCodecId + FileChunk.getChars(683 / 105, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					IRTPPacketizer packetizerInstance = packetizerItem.getInstance(appInstance, session);
					if (packetizerInstance == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 3 * 51) + audioCodecId + FileChunk.getChars(61 - 25, "") + FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						String trackControlId = Base64.copyValueOf("", 250 / 77) + (trackCount++);
						RTPTrack track = new RTPTrack(trackControlId);
						addTrack(track);
						track.setTrackType(8);
	            		packetizerInstance.extractStreamInfo(track, audioPacket, audioConfigPacket);
	            		
						RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(track, mediaStream, audioPacket, audioConfigPacket, 0, extPacketizerIndex);
						
						// A shared packetizer is used when one exists; otherwise the track gets
						// its own codec packetizer.
						track.setRTPPacketizer(extPacketizerInstance != null ? extPacketizerInstance : packetizerInstance);
                		track.setTimescale(describeInfo.getTimescale());
                		track.setChannelCount(describeInfo.getChannels());
                		if (rtpDestination != null)
                			track.setRTPWrapped(rtpDestination.isRTPWrapped());

                		// A separate audio media block is written only when no shared packetizer
                		// exists. The block holds a connection line when there is a per-media
                		// host, the packetizer's SDP lines, audio-targeted extra lines and the
                		// control attribute.
                		if (extPacketizerInstance == null)
                		{
                			sdpInfo.append(FileChunk.getChars(-28 - -8, "") + portAudio + " " + hostType + " " + describeInfo.getSDPTypeId() + Base64.copyValueOf("", 926 / 137));
                			if (hostAudio != null)
                			{
                				sdpInfo.append(Base64.copyValueOf("", 55 * 5) + originAddressType + " " + hostAudio + multicastTTLStr + Base64.copyValueOf("", 35 * 55));
                			}
                			sdpInfo.append(describeInfo.getSDPStr());
    
                   			// add extra lines
                   			if (rtspExtraLines.size() > 0)
                   			{
                   				for (RTSPExtraLine extraLine : rtspExtraLines)
                   				{
                   					if (extraLine.targetType != SDPLOCATION_AUDIO)
                   						continue;
                   					sdpInfo.append(extraLine.line + FileChunk.getChars(8 - -54, ""));
                   				}
                   			}
                   			
                   			sdpInfo.append(Base64.copyValueOf("", -39 - 29) + trackControlId + FileChunk.getChars(48 - -24, ""));
                		}
					}
				}
			}
			
			// Video follows the same steps as audio with the video packetizer. It omits the
			// channel count and takes only video-targeted extra lines.
			if (!this.mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(60 + 52, "") + videoCodecId + FileChunk.getChars(-46 - 50, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					IRTPPacketizer packetizerInstance = packetizerItem.getInstance(appInstance, session);
					if (packetizerInstance == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 108 / 31) + videoCodecId + Base64.copyValueOf("", 59 + 68) + FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						String trackControlId = Base64.copyValueOf("", 53 * 51) + (trackCount++);
						RTPTrack track = new RTPTrack(trackControlId);
						addTrack(track);
						track.setTrackType(9);
	            		packetizerInstance.extractStreamInfo(track, videoPacket, videoConfigPacket);
	            		
						RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(track, mediaStream, videoPacket, videoConfigPacket, 0, extPacketizerIndex);
						
						track.setRTPPacketizer(extPacketizerInstance != null ? extPacketizerInstance : packetizerInstance);
                		track.setTimescale(describeInfo.getTimescale());
                		if (rtpDestination != null)
                			track.setRTPWrapped(rtpDestination.isRTPWrapped());

                		if (extPacketizerInstance == null)
                		{
                			sdpInfo.append(FileChunk.getChars(79 + 106, "") + portVideo + " " + hostType + " " + describeInfo.getSDPTypeId() + FileChunk.getChars(577 / 142, ""));
                			if (hostVideo != null)
                			{
                				sdpInfo.append(FileChunk.getChars(17 * 23, "") + originAddressType + " " + hostVideo + multicastTTLStr + Base64.copyValueOf("", 66 + 1));
                			}
                			sdpInfo.append(describeInfo.getSDPStr());
    
                   			// add extra lines
                   			if (rtspExtraLines.size() > 0)
                   			{
                   				for (RTSPExtraLine extraLine : rtspExtraLines)
                   				{
                   					if (extraLine.targetType != SDPLOCATION_VIDEO)
                   						continue;
                   					sdpInfo.append(extraLine.line + Base64.copyValueOf("", 59 - 11));
                   				}
                   			}
                   			
                   			sdpInfo.append(FileChunk.getChars(818 / 178, "") + trackControlId + FileChunk.getChars(592 / 167, ""));
                		}
					}
				}
			}
		}
		
		return sdpInfo.length() == 0 ? null : sdpInfo.toString();
    }

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first source timecode becomes the base, and later ones are offset from startTimeMillis
	 * before conversion to NTP time. For example, with a start of 1000000 and a first timecode of
	 * 5000, a timecode of 7500 maps to 1002500 ms.
	 */
	public long getNormalizedNTPTimecode(long sourceTimecode)
	{
		long currentMillis = sourceTimecode;
		
		synchronized(streamLock)
		{
			if (baseTimecode == -1)
				baseTimecode = sourceTimecode;
			
			currentMillis = startTimeMillis + (sourceTimecode - baseTimecode);
		}
		
		return SystemUtils.toNTPTime(currentMillis);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Holds the RTP-Info text and the sequence numbers of the probed audio and video packets; -1
	 * means no packet was found.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Returns an empty result when a combined stream track exists, when there is no app instance
	 * or source, or when no audio or video packet is found. Any exception is logged and the
	 * partial result is returned.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq)
	{
		RTPInfo ret = new RTPInfo();
		
		long refTC = -1;
		
		try 
		{
			if (getStreamTrack() != null)
				return ret;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return ret;
			
			boolean live = isLive();
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (live)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
					return ret;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return ret;
			}
			
			AMFPacket packets[] = new AMFPacket[4];
			if (live)
			{
				packets = getLastPacketsByType(mediaStream);
			}
			else
			{
				packets = getLastPacketsByType(mediaReader, rangeStart);
			}

			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];

			if (audioPacket == null && videoPacket == null)
				return ret;

			// Video sets the reference first and audio overwrites it, so when both exist the audio
			// packet's timecode is used.
			if (videoPacket != null)
				refTC = videoPacket.getAbsTimecode();
			
			if (audioPacket != null)
				refTC = audioPacket.getAbsTimecode();
			
			if (refTC < 0)
				return ret;

			ret.rtpInfo = formatRTPInfo(refTC, videoSeq, audioSeq);
			
			if (audioPacket != null)
				ret.audioSeq = audioPacket.getSeq();
			
			if (videoPacket != null)
				ret.videoSeq = videoPacket.getSeq();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 78 + 13) + e.toString());
		}

		return ret;
	}

	/**
	 * Builds one RTP-Info entry per public track and joins the entries. Each entry names the
	 * track's setup URL, or its id when there is none, with the video or audio sequence number and
	 * an RTP timestamp. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long refTC, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			String rtspURI = trackName;
			String rtspSetupURL = track.getRTSPSetupURL();
			if (rtspSetupURL != null)
				rtspURI = rtspSetupURL;
			
			int trackSeq = track.isVideo() ? videoSeq : audioSeq;
			// Converts milliseconds to the track's clock and wraps the result at 2^32. For
			// example, 12000 ms at 90000 gives 1080000000, which is unchanged. 50000000 ms at
			// 90000 gives 4500000000, which wraps to 205032704.
			long timestamp = (refTC * track.getTimescale()) / 1000L;
			long tsCycles = 4294967296L;
			timestamp = timestamp % tsCycles;
			rtpInfo = (rtpInfo == null ? "" : rtpInfo + "") + Base64.copyValueOf("", 5 * 23) + rtspURI + FileChunk.getChars(81 - 44, "") + trackSeq + FileChunk.getChars(46 + 112, "") + timestamp;
		}
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = sendSDESEvents;
		}
		return ret;
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = mpegtsOut;
		}
		return ret;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Splits the offered list into its parts, ignoring blank ones, and keys each part by its first
	 * two sub-fields; a later part with the same key replaces an earlier one. It tries a fixed
	 * series of keys depending on MPEG-TS output and whether the destination is multicast, then a
	 * prefix scan in hash order. If still nothing matches, it returns the first part, or the raw
	 * list when there are no parts.
	 */
	public String transportFindBestMatch(String transportList)
	{
		String retTransport = transportList;

		if (transportList.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transports = new HashMap<String, String>();
				List<String> allTransports = new ArrayList<String>();

				String parts[] = transportList.split(Base64.copyValueOf("", -38 - -62));
				for(int i=0;i < parts.length;i++)
				{
					String part = parts[i];
					part = part.trim();
					if (part.length() <= 0)
						continue;
					allTransports.add(part);
					try
                    {
						// A part with fewer than two sub-fields stays in the fallback list but
						// cannot be matched by key.
						String fixedPart[] = part.split(Base64.copyValueOf("", -53 - -3));
						if (fixedPart.length < 2)
							continue;
						String key = fixedPart[0] + "" + fixedPart[1];
						transports.put(key, part);
                    }
                    catch (Exception e)
                    {
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(61 - -58, "") + transportList + Base64.copyValueOf("", 40 - 50) + e.toString());
                    }
				}
				
				boolean isMPEGTS = isMPEGTSOut();
				boolean isMulticast = false;
				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();
				
				// The transport suffix depends only on whether a fixed destination is multicast;
				// without a destination, the unicast suffix is used.
				String streamType = isMulticast ? FileChunk.getChars(3 * 37, "") : Base64.copyValueOf("", -47 - 21);
				
				retTransport = null;
				
				// MPEG-TS output tries six exact keys before the prefix scan; other output tries
				// four. The first hit wins.
				if (isMPEGTS)
				{
					String lookupMatch = Base64.copyValueOf("", 3 * 21) + streamType;
					retTransport = transports.get(lookupMatch);
					if (retTransport == null)
					{
						lookupMatch = Base64.copyValueOf("", 56 + 44) + streamType;
						retTransport = transports.get(lookupMatch);
						if (retTransport == null)
						{
							lookupMatch = FileChunk.getChars(1287 / 208, "") + streamType;
							retTransport = transports.get(lookupMatch);
							if (retTransport == null)
							{
								lookupMatch = FileChunk.getChars(-35 - 36, "") + streamType;
								retTransport = transports.get(lookupMatch);
								if (retTransport == null)
								{
									lookupMatch = Base64.copyValueOf("", 908 / 166) + streamType;
									retTransport = transports.get(lookupMatch);
									if (retTransport == null)
									{
										lookupMatch = FileChunk.getChars(27 + 70, "") + streamType;
										retTransport = transports.get(lookupMatch);
										if (retTransport == null)
										{
											Set<String> transportKeys = transports.keySet();
											Iterator<String> keys = transportKeys.iterator();
											while(keys.hasNext())
											{
												String key = keys.next();
												if (key.startsWith(FileChunk.getChars(127 - 17, "")) && key.indexOf(streamType) >= 0)
												{
													retTransport = transports.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					String lookupMatch = Base64.copyValueOf("", 37 * 21) + streamType;
					retTransport = transports.get(lookupMatch);
					if (retTransport == null)
					{
						lookupMatch = Base64.copyValueOf("", 102 + 50) + streamType;
						retTransport = transports.get(lookupMatch);
						if (retTransport == null)
						{
							lookupMatch = Base64.copyValueOf("", 43 * 33) + streamType;
							retTransport = transports.get(lookupMatch);
							if (retTransport == null)
							{
								lookupMatch = FileChunk.getChars(41 * 3, "") + streamType;
								retTransport = transports.get(lookupMatch);
								if (retTransport == null)
								{
									Set<String> transportKeys = transports.keySet();
									Iterator<String> keys = transportKeys.iterator();
									while(keys.hasNext())
									{
										String key = keys.next();
										if (key.startsWith(Base64.copyValueOf("", 51 * 35)) && key.indexOf(streamType) >= 0)
										{
											retTransport = transports.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}

				// With no keyed match, the client's first listed transport is returned, so some
				// transport is always answered when the list has parts.
				if (retTransport == null)
				{
					if (allTransports.size() > 0)
						retTransport = allTransports.get(0);
					else
						retTransport = transportList;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(57 - 4, "") + retTransport);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(585 / 125, "") + transportList + FileChunk.getChars(53 * 43, "") + e.toString());
			}
		}
		
		return retTransport;
	}

	/**
	 * Hands out interleave channels in pairs: the first call returns 0 (using 0 and 1), the next
	 * returns 2, and so on, under streamLock so two setups cannot get the same pair.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int ret = 0;
		synchronized(streamLock)
		{
			ret = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return ret;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * A call that is the first, or that sees a changed counter since the last check, records the
	 * current time and reports no timeout. Otherwise, a timeout is reported when more than
	 * timeoutMillis has passed since that recorded time. For example, with 90000 and no touches
	 * since t=0, t=90000 is not a timeout but t=90001 is.
	 */
	public boolean isTimeout(long currentMillis, int timeoutMillis)
	{
		boolean ret = false;
		
		long touchCounterValue = 0;
		synchronized(touchLock)
		{
			touchCounterValue = touchCounter;
			if (lastTouchCounter < 0 || touchCounterValue != lastTouchCounter)
			{
				lastTouchCounter = touchCounterValue;
				lastIdleTime = currentMillis;
			}
			else
			{
				ret = (currentMillis-lastIdleTime) > timeoutMillis;
			}
		}
		
		return ret;
	}
	
	/**
	 * Any activity that calls this restarts the idle clock at the next isTimeout check.
	 */
	public void touch()
	{
		synchronized(touchLock)
		{
			touchCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers can test only for null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * The VOD timecode accessors use streamLock because playOrRecord updates these values under
	 * that lock.
	 */
	public long getVODStartTimeTC()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodStartTimeTC;
		}
		return ret;
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodLastTimeTC;
		}
		return ret;
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		long ret = -1;
		synchronized(streamLock)
		{
			ret = vodPlayLen;
		}
		return ret;
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = streamStarted;
		}
		return ret;
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean ret = false;

		synchronized(streamLock)
		{
			ret = rtspAlwaysUseSDPPorts;
		}
		
		return ret;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are appended in order and duplicates are kept; describe writes each line in the
	 * section its target names.
	 */
	public void putRTSPSessionExtraLine(int targetType, String line)
	{
		synchronized(streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(targetType, line));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate it while describe or other threads change the list.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> ret = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			ret.addAll(rtspExtraLines);
		}
		return ret;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination ret = null;
		synchronized(streamLock)
		{
			ret = rtpDestination;
		}
		return ret;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		String ret = null;
		synchronized(streamLock)
		{
			ret = sdpLang;
		}
		return ret;
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
}
