/*
 * Records a live stream into DVR chunks. Packets arrive through internalHandlePacket and go to a
 * DvrPacketHandler, which calls back into this object as its IDvrPacketWriter. Each chunk follows
 * a fixed order: startChunk creates the pending audio, video and data holders, addToChunk fills
 * them, and endChunk works out durations, hands the holders to the DVR manager while recording,
 * and clears them. init reads tuning values from application properties and pushes them into the
 * handler, and a stream reset builds a fresh handler with the same settings. Manager access and
 * the chunk handoff are guarded by the inherited lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

/**
 * Acts both as the base recorder and as the chunk writer its own packet handler calls back into.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	/**
	 * Static and never set in this class, so the debug logs in sendOnMetadata and startChunk stay
	 * off unless it is changed here.
	 */
	private static boolean debugLogging = false;

	/**
	 * A value of 0 means every stored chunk is logged; otherwise endChunk logs while chunkLogCount
	 * has not passed this limit.
	 */
	private int maxChunkLogs = 10;
	private int chunkMinDuration = 500; 	// in ms
	private int chunkTargetDuration = 2000; // in ms    			  
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;	// How long to wait to see codec information  
	
	private int maxSaveHolderSize = 500; // maximum number of packets held before they are saved      		
	/**
	 * If a computed chunk duration is larger than this many milliseconds, endChunk re-estimates it
	 * from the packet durations instead.
	 */
	private int maxPacketGap = 60000; // 60 seconds
	
	// the timecode distance between audio and video track the end of this chunk can be before making a check on the timecode
	private int timecodeTolerance = 500;
	
	// debugging
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	// Time window over which to sort incoming packets by timecode to weave together audio and video packets. 0 turns this off
	private int packetSortTime = 0; 
	
	/**
	 * Replaced, not cleared, by internalResetStream, so applyHandlerSettings must run again on
	 * each new instance.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int chunkLogCount = 0;

	/**
	 * Points at this object, so chunks built by the handler come back through startChunk,
	 * addToChunk and endChunk.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Null between chunks; startChunk creates them and endChunk sets them back to null after the
	 * handoff.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	// Log information about the stream including codecs the first time a chunk is written
	private boolean firstChunk = true;
	/**
	 * Checked on every packet and metadata call; if it is null or not valid, the input is dropped
	 * without a log.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPts = true;

	/**
	 * Can fail with LicensingException from the base constructor.
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String contextStr, String recordingStreamName, IApplicationInstance appInstance, DvrRecorderItem recorder)
	{
		// Runs the base init first, since getProperties, getContextStr and the canRecord flags
		// below depend on it.
		super.init(contextStr, recordingStreamName, appInstance, recorder);
		
		WMSProperties props = getProperties();
		
		// override default values with properties
		maxChunkLogs = props.getPropertyInt(FileChunk.getChars(23 + 4, ""), maxChunkLogs);
		packetSortTime = props.getPropertyInt(Base64.copyValueOf("", 23 * 5), packetSortTime);
		chunkMinDuration = props.getPropertyInt(Base64.copyValueOf("", 11 - -12), chunkMinDuration);
		chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(97 + 116, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(102 - 72, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(1378 / 219, ""), maxSaveHolderSize);
		
		maxPacketGap = props.getPropertyInt(FileChunk.getChars(65 + 71, ""), maxPacketGap);
		timecodeTolerance = props.getPropertyInt(FileChunk.getChars(10 + 68, ""), timecodeTolerance);

		canRecordAudio = props.getPropertyBoolean(FileChunk.getChars(15 + 118, ""), canRecordAudio);			
		canRecordVideo = props.getPropertyBoolean(FileChunk.getChars(-25 - -5, ""), canRecordVideo);			
		canRecordData = props.getPropertyBoolean(FileChunk.getChars(-39 - 9, ""), canRecordData);	
		
		// Only logs an error when neither audio nor video may be recorded; init still goes on to
		// configure the handler.
		if (!canRecordAudio && !canRecordVideo)
		{		
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(19 + 50, ""), getContextStr()));				
		}
		
		debugRawPackets = props.getPropertyBoolean(FileChunk.getChars(-24 - -42, ""), debugRawPackets);
		debugRawPacketLimit = props.getPropertyInt(FileChunk.getChars(-61 - 56, ""), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(Base64.copyValueOf("", 110 + 113), debugTossedHolders);			

		// Two properties control the same flag, and the second read uses the first result as its
		// default, so the second property wins when both are set.
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.getChars(61 - -13, ""), chunkBreakOnPts);	
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.getChars(51 * 25, ""), chunkBreakOnPts);	

		audioGroupCount = props.getPropertyInt(FileChunk.getChars(-59 - 63, ""), audioGroupCount);
		
		// Must come after all the property reads, because the handler copies these values when
		// this method runs.
		applyHandlerSettings();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		// Logs the sort window only when sorting is on, that is, when the value is above 0.
		if (packetSortTime > 0)
		{		
			logger.info(FileChunk.getChars(218 / 32, "") + getContextStr() + Base64.copyValueOf("", 78 - 33) + packetSortTime + FileChunk.getChars(39 - -58, ""));
		}
		
		logger.info(Base64.copyValueOf("", 794 / 132) + getContextStr() + Base64.copyValueOf("", -12 - -18) + chunkTargetDuration + Base64.copyValueOf("", -25 - 53));
		logger.info(Base64.copyValueOf("", 80 + 13) + getContextStr() + Base64.copyValueOf("", 474 / 149) + waitForCodecTime + Base64.copyValueOf("", 21 * 55));
		logger.info(FileChunk.getChars(39 * 39, "") + getContextStr() + FileChunk.getChars(43 * 9, "") + canRecordAudio());			
		logger.info(Base64.copyValueOf("", -44 - 35) + getContextStr() + FileChunk.getChars(125 + 116, "") + canRecordVideo());
	}
	

	/**
	 * Copies every tuning value and capability flag into the current handler and registers
	 * chunkWriter as its output.
	 */
	private final void applyHandlerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkMinDuration);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		// Starts the handler for the given stream, then calls startStream with the base class's
		// stream field.
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(22 - -34, "")+stream.getContextStr()+"");
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 4 - 27)+stream.getContextStr()+"");
		// A new handler discards any packets the old one was holding; the settings are applied
		// again because the new instance starts with its own defaults.
		packetHandler = new DvrPacketHandler();
		applyHandlerSettings();
		resetStream();
	}

	public void resetStream()
	{
		// Does nothing when no DVR manager is attached.
		synchronized (lock)
		{
			if (dvrManager != null)
			{
				dvrManager.resetStream();
			}
		}
	}
	
	public void internalHandlePacket(IMediaStream stream, AMFPacket pkt)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// Passes the current wall-clock time to touch before the packet goes to the handler.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, pkt);
	}

	public void sendOnMetadata(long absTC, AMFPacket pkt)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		touch(System.currentTimeMillis());

		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(69 + 109, "") + absTC + FileChunk.getChars(39 * 11, "") + pkt);
		}
		
		// The null check comes after touch and the debug log, so a null packet still counts as
		// activity.
		if (pkt == null)
			return;
		
		synchronized(lock)
		{		
			if (dvrManager != null)
			{				
				// Metadata can start recording itself when recording is off and
				// shouldStartRecordingOnStartup allows it; then the metadata is stored with its
				// timecode.
				if (!isRecording() && shouldStartRecordingOnStartup())
				{
					startRecording();
				}
				
				dvrManager.storeOnMetadata(absTC, pkt);
			}
		}
	} 
	// **********************
	// IDvrPacketWriter implementation. Chunks are built here before being handed to the DVR manager.
	// **********************

	public void startChunk(int chunkId, int videoCodec, int audioCodec, long chunkStartTimecode)
	{		
		// The same wall-clock start is shared by all three new holders.
		long realStartTime = System.currentTimeMillis();

		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 54 - 42) + chunkStartTimecode + FileChunk.getChars(12 - 5, "") + this.recordingStreamName + FileChunk.getChars(-60 - 18, "") + chunkId + Base64.copyValueOf("", 59 * 43) + videoCodec + Base64.copyValueOf("", -37 - 10) + audioCodec);
		}
		
		// The codec information should be added to the holders at this point
		// Create audio and video holders
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(realStartTime);		
			// The audio, video and data holders are marked with types 8, 9 and 18; addToChunk
			// picks the holder by these same values.
			pendingAudioPackets.setType(8);					
			pendingAudioPackets.setCodec(audioCodec);   
		}

		if (pendingVideoPackets == null)
		{			
			pendingVideoPackets = new DvrPacketHolder();	
			pendingVideoPackets.setRealTimecode(realStartTime);							
			pendingVideoPackets.setType(9);		
			pendingVideoPackets.setCodec(videoCodec);   
		}       

		if (pendingDataPackets == null)
		{			
			pendingDataPackets = new DvrPacketHolder();	
			pendingDataPackets.setRealTimecode(realStartTime);							
			pendingDataPackets.setType(18);
			// Only the data holder gets the chunk start timecode here; audio and video take their
			// start from the first packet added in addToChunk.
			pendingDataPackets.setPacketTimecode(chunkStartTimecode);
		}
	}	

	/**
	 * A codec of -1 marks a missing holder. Codec 7 gets its profile and level logged, and codecs
	 * 10 and 2 get their audio object type.
	 */
	private final void logChunkCodecs(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder)
	{
		int audioCodec = -1;
		MediaCodecInfoAudio audioCodecInfo = null;

		int videoCodec = -1;
		MediaCodecInfoVideo videoCodecInfo = null;
		
		if (audioHolder != null)
		{
			audioCodec = audioHolder.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)audioHolder.getCodecInfo();
		}
		
		if (videoHolder != null)
		{
			videoCodec = videoHolder.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)videoHolder.getCodecInfo();
		}				
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		String logMessage = Base64.copyValueOf("", 24 + 114)+getContextStr()+"";

		String videoMessage = "";
		String audioMessage = "";
		
		String videoDetail = (videoCodecInfo == null) ? "" : Base64.copyValueOf("", 966 / 172)+videoCodecInfo.toString();
		String audioDetail = (audioCodecInfo == null) ? "" : FileChunk.getChars(64 + 21, "")+audioCodecInfo.toString();	
		
		String videoType = null;
		String audioType = null;
		
		if (videoCodec == -1)
		{
			videoMessage = logMessage + FileChunk.getChars(47 - -57, ""); 
			videoDetail = "";
		}
		else
		{
			if (videoCodec == 7 && videoCodecInfo != null)
			{
				videoType = Base64.copyValueOf("", 3 * 37) + videoCodecInfo.getVideoProfile() + ""  + videoCodecInfo.getVideoLevel();
			}
			String videoTypeMessage = (videoType == null) ? Base64.copyValueOf("", 13 * 39)+videoCodec : videoType;
			videoMessage = logMessage + "" + videoTypeMessage+"";		
		}

		if (audioCodec == -1)
		{
			audioMessage = logMessage + FileChunk.getChars(31 - 28, "");
			audioDetail = "";
		}
		else
		{
			if (audioCodecInfo != null)
			{
				if (audioCodec == 10)
				{
					audioType = FileChunk.getChars(434 / 96, "") +audioCodecInfo.getAudioObjectType();
				}
				else if (audioCodec == 2)
				{
					audioType = Base64.copyValueOf("", 55 + 108) +audioCodecInfo.getAudioObjectType();
				}
			}
			String audioTypeMessage = (audioType == null) ? FileChunk.getChars(52 + 31, "")+audioCodec : audioType;
			audioMessage = logMessage + "" + audioTypeMessage+"";
		}
		
		if (videoCodec == 7)
		{		
			logger.info(videoMessage + FileChunk.getChars(-25 - -43, "") + videoDetail);
		}
		else
		{
			logger.info(videoMessage);
		}

		if (audioCodec == 10)
		{
			logger.info(audioMessage + FileChunk.getChars(907 / 194, "") + audioDetail);
		}
		else if (audioCodec == 2)
		{
			logger.info(audioMessage + Base64.copyValueOf("", 452 / 65) + audioDetail);
		}
		else
		{
			logger.info(audioMessage);
		}

		
		// Warns for codec 10 audio with more than 2 channels or a sample rate above 48000 Hz.
		if (audioCodec == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
		{
			logger.warn(audioMessage + FileChunk.getChars(39 * 5, "")+audioDetail);
		}

		
		// Warns for codec 7 video whose profile is not 66 or whose level is above 30.
		if (videoCodec == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
		{		
			logger.warn(videoMessage + FileChunk.getChars(35 * 7, "")+videoDetail);
		}
			
		// Any video codec other than 7, and any audio codec other than 10 or 2, also gets a
		// warning.
		if (videoCodec != -1 && videoCodec != 7)
		{
			logger.warn(videoMessage + Base64.copyValueOf("", 51 * 63)+videoDetail);			
		}
		
		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
		{
			logger.warn(audioMessage + Base64.copyValueOf("", 59 + 94)+audioDetail);			
		}
		
		// Only one missing track is warned about: when audio is missing, a missing video track is
		// not reported as well.
		if (audioCodec == -1)
		{
			logger.warn(audioMessage + FileChunk.getChars(55 * 31, ""));
		}
		else if (videoCodec == -1)
		{
			logger.warn(videoMessage + FileChunk.getChars(564 / 128, ""));
		}							
	}
	

	public void endChunk(long videoFinalTimecode, long audioFinalTimecode)
	{
		// Codec details are logged once per recorder, using the holders of the first chunk ever
		// ended.
		if (firstChunk) 
		{
			logChunkCodecs(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
			
		// The audio end timecode passed in is replaced by one derived from the audio holder
		// itself; see resolveEndTimecode.
		audioFinalTimecode = resolveEndTimecode(audioFinalTimecode, pendingAudioPackets);		
	
		synchronized(lock)
		{							
			DvrPacketHolder audioHolder = null;
			int audioDuration = -1;

			DvrPacketHolder videoHolder = null;
			int videoDuration = -1;

			DvrPacketHolder dataHolder = null;
			int dataDuration = -1;

			// A track counts as present only when its holder exists and holds at least one packet;
			// empty tracks are handed over as a null holder with duration -1.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0; 
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0; 
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;

			if (dvrManager != null)
			{
				if (hasVideo)
				{						
					videoHolder = pendingVideoPackets;
					// Example: a video start of 10000 and a final timecode of 12000 give 2000 ms.
					// If the audio end were 12600, the 600 ms gap exceeds the default tolerance of
					// 500, so both durations are re-estimated.
					videoDuration = (int) (videoFinalTimecode- pendingVideoPackets.getPacketTimecode());

					boolean adjustDuration = false;
					
					// The checks run in order and any one of them forces a re-estimate: a negative
					// end, a duration of zero or less, a duration over maxPacketGap, a negative
					// end on the other track, or a gap between the track ends beyond
					// timecodeTolerance.
					if (videoFinalTimecode < 0 || videoDuration <= 0)
					{
						adjustDuration = true;
					}
					else if (videoDuration > maxPacketGap)
					{
						adjustDuration = true;							
					}
					else if (hasAudio && (audioFinalTimecode < 0))
					{
						adjustDuration = true;							
					}						
					else if (hasAudio && (Math.abs(audioFinalTimecode - videoFinalTimecode) > timecodeTolerance))
					{
						adjustDuration = true;							
					}

					if (adjustDuration)
						videoDuration = adjustDuration(pendingVideoPackets, videoDuration);
				
				}
		
				if (hasAudio)
				{						
					audioHolder = pendingAudioPackets;
					audioDuration = (int) (audioFinalTimecode - pendingAudioPackets.getPacketTimecode());
					
					boolean adjustDuration = false;
					
					if (audioFinalTimecode < 0 || audioDuration <= 0)
					{
						adjustDuration = true;
					}
					else if (audioDuration > maxPacketGap)
					{
						adjustDuration = true;							
					}
					else if (hasVideo && (videoFinalTimecode < 0))
					{
						adjustDuration = true;							
					}						
					else if (hasVideo && (Math.abs(audioFinalTimecode - videoFinalTimecode) > timecodeTolerance))
					{
						adjustDuration = true;							
					}
						
					if (adjustDuration)
						audioDuration = adjustDuration(pendingAudioPackets, audioDuration);
				}

				if (hasData)
				{
					dataHolder = pendingDataPackets;
					// Data takes the holder's own duration with no timecode checks.
					dataDuration = pendingDataPackets.getDuration();
				}
			
				// When not recording, nothing is stored and the holders are simply dropped by the
				// reset below.
				if (isRecording())
				{
					if (maxChunkLogs==0 || chunkLogCount <= maxChunkLogs)
					{
						chunkLogCount++;
	
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(9 * 51, ""), FileChunk.getChars(-29 - 14, ""), getContextStr(),audioHolder == null ? 0 : audioHolder.getPacketCount(), videoHolder == null ? 0 : videoHolder.getPacketCount(), dataHolder == null ? 0 : dataHolder.getPacketCount(), audioDuration, videoDuration, dataDuration));
					}				
					
					// The manager takes all three tracks in one call, with -1 and null for tracks
					// that are absent.
					dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
				}
			}

			// Reset and keep going.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * Estimates the span as the packet duration scaled by count over count minus 1. Example: 5
	 * packets with a total of 2000 ms give round(2000 * 5 / 4) = 2500. A duration of 3000 is 500
	 * away, which is over 50, so it is replaced by 2500 with a warning. A duration of 2520 is only
	 * 20 away, so the method returns the holder's 2000 instead.
	 */
	private final int adjustDuration(DvrPacketHolder p, int duration)
	{
		int packetCount = p.getPacketCount();
				
		int packetDuration = p.getDuration();
		
		int size = (int) Math.round(((packetDuration * 1000.0 * packetCount) / ((packetCount - 1)* 1000.0)));				
		
		int diff = duration - size;
		
		if (Math.abs(diff) > 50)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 404 / 117), Base64.copyValueOf("", 7 * 9), getContextStr(),duration, size));				
			duration = size;
		}
		else
		{
			duration = packetDuration;
		}
			
		return duration;
	}

	/**
	 * Expects startChunk to have created the pending holders, since each branch calls the matching
	 * holder without a null check.
	 */
	public void addToChunk(DvrPacketHolder holder)
	{
		long timecode = holder.getPacketTimecode();
		long timecode90 = holder.getPacketTimecode90();
		long adjustedTimecode = -1;
		
		if(holder.getType() == 8)
		{
			// The first packet that brings codec information or a codec fills them only while the
			// holder still lacks them; -1 marks an unset codec or timecode.
			if (pendingAudioPackets.getCodecInfo() == null) 
			{
				pendingAudioPackets.setCodecInfo(holder.getCodecInfo());
			}
			
			if (pendingAudioPackets.getCodec() == -1) 
			{			
				pendingAudioPackets.setCodec(holder.getCodec());
			}
			
			// A timecode of 0 is never taken as the chunk start, so a later non-zero packet can
			// still set it.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
			{
				pendingAudioPackets.setPacketTimecode(timecode);
			}
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{	
				pendingAudioPackets.setPacketTimecode90(timecode90);
			
				// If the millisecond timecode disagrees with the 90 kHz timecode, use the 90 kHz value when the two are within 3 ms
				if (Math.abs((timecode * 90) - timecode90) > 90)
				{
					// Example: a timecode of 1000 with a 90 kHz value of 90270 differs by 270,
					// which is over 90. 90270 / 90 rounds to 1003, only 3 away, so 1003 is used. A
					// 90 kHz value of 90360 would give 1004, which is 4 away, so 1000 is kept.
					adjustedTimecode = Math.round(timecode90 / 90.0);
					
					if (Math.abs(timecode - adjustedTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(adjustedTimecode);		
						
						// Keep the packet's timecode in line with the chunk start timecode
						holder.setPacketTimecode(adjustedTimecode);
					}
					else
					{
						adjustedTimecode = -1;
					}
				}
			}

			addHolders(holder, pendingAudioPackets); 

			// Sets the adjusted start again after the packet is added, so the chunk start ends at
			// the adjusted value.
			if (adjustedTimecode != -1)
			{
				pendingAudioPackets.setPacketTimecode(adjustedTimecode);
			}			
		}
		else if(holder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
			{
				pendingVideoPackets.setPacketTimecode(timecode);
			}
			
			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{	
				pendingVideoPackets.setPacketTimecode90(timecode90);
			}
			
			// Codec-config video packets are not stored in the chunk. Their codec info replaces
			// the holder's each time, while the codec is filled only if still unset.
			if (holder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = holder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1) 
				{			
					pendingVideoPackets.setCodec(holder.getCodec());
				}
			}				
			else
			{
				addHolders(holder, pendingVideoPackets);  
			}
		}	
		else if(holder.getType() == 18)
		{
			// The data holder's millisecond start was already set in startChunk, so only the 90
			// kHz start is taken from the first packet.
			if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{	
				pendingDataPackets.setPacketTimecode90(timecode90);
			}
			
			addHolders(holder, pendingDataPackets);  
		}			
	}
	
	
	/**
	 * Groups are flattened one level into the destination; a group with a null list adds nothing.
	 */
	private final void addHolders(DvrPacketHolder holder, DvrPacketHolder destHolder)
	{
		if (holder.isGroup())
		{				
			List<DvrPacketHolder> holders = holder.getHolders();
			
			if (holders == null)
				return;
			
			for (DvrPacketHolder dvrPacketHolder : holders) 
			{
				destHolder.addHolder(dvrPacketHolder);
			}
		}
		else
		{
			destHolder.addHolder(holder);
		}
		
	}
	

	/**
	 * Calls that arrive while no chunk is open still count as activity, but the codec info is
	 * discarded.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		touch(System.currentTimeMillis());

		if(pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioCodecInfo);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		touch(System.currentTimeMillis());
		if(pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoCodecInfo);
	}
	

	/**
	 * The endTimecode argument is kept only for a group with a null holder list. A single holder
	 * gives its start plus duration. For a group, the result is the last holder's timecode plus
	 * the mean holder duration: durations 20, 22 and 24 with a last timecode of 1040 give 1040 +
	 * 66 / 3 = 1062.
	 */
	private final long resolveEndTimecode(long endTimecode, DvrPacketHolder pendingPackets)
	{
		long tc = endTimecode;

		if (!pendingPackets.isGroup())
		{
			tc = pendingPackets.getPacketTimecode() + pendingPackets.getDuration();
		}
		else
		{
			List<DvrPacketHolder> holders = pendingPackets.getHolders();
			
			if (holders != null)
			{
				long sumTC = 0;
				
				for (DvrPacketHolder dvrPacketHolder : holders)
				{
					sumTC += dvrPacketHolder.getDuration();
					tc = dvrPacketHolder.getPacketTimecode();
				}
	
				tc = tc + (sumTC / holders.size());				
			}
		}
		
		return tc;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

}
