/*
 * Builds Smooth Streaming-style text playlists for DVR recordings by filling format strings with
 * track counts, bitrates, codec settings and chunk timings. getAbsolutePlaylist works from one
 * stream store. getMultibitratePlaylist gathers one store per bitrate entry of a live playlist and
 * picks one store for audio. Both write an opening section with duration and timescale, then audio
 * and video sections, then closing text, and return null on failure. The private helpers build a
 * track section in a fixed order: header, one info line per bitrate, the chunk timing lines, then
 * a closing string. No instance state is kept between calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Every log call in this class gets its logger through this class object.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of every log message written here.
	 */
	private static final Object logTag = FileChunk.getChars(59 - 49, "");
	
	/**
	 * Returns the playlist bytes in the platform default charset. It returns null when the store
	 * is null, the store has no video, there are no video entries, or any exception is raised and
	 * logged.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;
		
		try
		{
			// Without a request the playlist starts at timecode 0 and is treated as live.
			long timeCode = 0;
			boolean streamRecording = true;
			
			if(playlistRequest!=null)
			{
				timeCode = playlistRequest.getPlaylistStart();
				streamRecording = playlistRequest.isLiveRequest();
			}

			// Live output needs both a live request and a store that is still recording.
			streamRecording = streamRecording && dvrStreamStore.isRecording();

			IDvrStreamManager fsm = dvrStreamStore.getDvrManager();

			// Written into the playlist only on the live branch below.
			int availableChunks = fsm.getMinimumAvailableChunks();
			
			StringBuffer sb = new StringBuffer();
			
			// This opening text is appended before the video check, so it is discarded when that
			// check returns null.
			sb.append(Base64.copyValueOf("", 98 + 13)).append("\n");

			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 5 - 10), logTag, dvrStreamStore));
				return null;
			}
			
			// 9 selects the video entries, 8 the audio entries
			List<DvrManifestEntry> videoPlaylistEntries = getPlaylistEntries(9, dvrStreamStore, playlistRequest);
			if (videoPlaylistEntries == null || videoPlaylistEntries.isEmpty())
				return null;
			
			// Codec entry in effect at the requested start time. If it is null, the helpers below
			// dereference it, throw, and the catch returns null.
			DvrManifestCodecEntry mce = dvrStreamStore.getManifest().getCodecEntryForTime(timeCode);
			DvrManifestCodecEntry mceToUse = null;
			if (mce != null && (mce instanceof DvrManifestCodecEntry))
				mceToUse = mce;
			
			long videoTotalDuration = calculateDuration(videoPlaylistEntries);
			// Both durations are in milliseconds, since the window in seconds is multiplied by
			// 1000 before comparing.
			long videoDvrWindowDuration = determineDvrWindowDuration(fsm.getDvrStorageWindowSeconds(), videoTotalDuration);

			// Multiplying milliseconds by 10000 gives 100-nanosecond ticks, matching the 10000000
			// ticks per second passed as the timescale. For example, 12000 ms becomes 120000000
			// ticks.
			long videoTotalDurationTicks = videoTotalDuration * 10000L;
			long videoDvrWindowDurationTicks = videoDvrWindowDuration * 10000L;

			
			sb.append(String.format(Base64.copyValueOf("", 61 - -23),
									videoTotalDurationTicks,
									10000000L)
			);
			
			// A live playlist also carries the chunk count and the DVR window in ticks. Otherwise
			// a fixed string with no arguments is written.
			if (streamRecording)
			{
				sb.append(String.format(FileChunk.getChars(55 - -54, ""), availableChunks, videoDvrWindowDurationTicks));
			}
			else
			{
				sb.append(String.format(Base64.copyValueOf("", 56 + 67)));
			}
			sb.append("\n");
			
			// With includeBW true, the bitrate is measured from the entries, and 400000 is used
			// only when that measurement is zero or less.
			sb.append(videoStreamPlaylist(videoPlaylistEntries, streamRecording, mceToUse, true, 400000));

            if (dvrStreamStore.hasAudio())
            {
				List<DvrManifestEntry> audioPlaylistEntries = getPlaylistEntries(8, dvrStreamStore, playlistRequest);
				// The audio entries are not null-checked. A null list throws in
				// audioStreamPlaylist and ends in the catch.
				sb.append(audioStreamPlaylist(audioPlaylistEntries, streamRecording, mceToUse, true, 12500));
            }

            // Closing text goes after all track sections.
            sb.append(Base64.copyValueOf("", 9 - 13));
			return sb.toString().getBytes();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(945 / 203, ""),logTag,dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Caps the total duration at the storage window. For example, a 30 second window and 45000 ms
	 * of content give min(45000, 30000) = 30000. A window of zero or less gives 0.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long totalDuration)
	{
		long result = 0L;

		if (dvrStorageWindowSeconds > 0)
			result = Math.min(totalDuration, (dvrStorageWindowSeconds*1000));

		return result;
	}

	/**
	 * Builds one playlist over every bitrate of the given live playlist. It returns null when the
	 * reference store yields no audio entries or when any step throws, including a non-numeric
	 * bitrate key.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String>clientOptions, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean isDvrPlaylist, SmoothStreamingLivePlaylist playlist, DvrPlaylistRequest playlistRequest)
	{
		long timeCode = 0;
		// Cleared below as soon as any found store is not recording, then combined with the
		// request's live flag.
		boolean streamRecording = true;

		if(playlistRequest!=null)
			timeCode = playlistRequest.getPlaylistStart();		

		try
		{

			StringBuffer sb = new StringBuffer();

			if (super.debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-60 + 103, ""),logTag,playlistRequest,appInstance.getName(),sessionInfo,streamName));
			}

			String dvrManagerId = sessionInfo.getDvrManagerId();
			// -1 means not read yet. It is filled from the audio reference store or, failing that,
			// from the first video store.
			int availableChunks = -1;
			SmoothStreamingLivePlaylistEntry playlistEntry;

			//Locate the best dvrStore to read audio from: the playlist's audio stream
			//if one of the entries uses it, otherwise the first named stream.
			String firstStreamName = null;
			String bestStreamName = null;
			// Keeps 12500 only when no bitrate entry has a stream name.
			int firstBiggestBitrate = 12500;
			
			String audioStreamName = playlist.getAudioStreamName();

			List<String> bitrates = playlist.getBitrates();
			Iterator<String> itrBitrates = bitrates.iterator();
			
			/**
			 * Run through our list of bitrates
			 * */
			while(itrBitrates.hasNext())
			{
				/**
				 * Get the bitrate
				 * */
				String currentBitrate = itrBitrates.next();
				// Bitrate keys must be decimal integer strings. Otherwise parseInt throws and the
				// method returns null through the catch.
				int currentBitrateValue = Integer.parseInt(currentBitrate);
				//Get the corresponding bitrate entry
				SmoothStreamingLivePlaylistEntry currentEntry = playlist.get(currentBitrate);
				String currentStreamName = currentEntry.getStreamName();
				
				/**
				 * Skip entries that have no stream name
				 * */
				if(currentStreamName == null) continue;
				
				// Remembers the first named entry and its bitrate, used as the audio fallback.
				if (firstStreamName == null)
				{
					firstStreamName = currentStreamName;
					firstBiggestBitrate = currentBitrateValue;
				}
				
				// Every match has the same name as the playlist's audio stream, so repeated
				// matches give the same result.
				if(currentStreamName.equals(audioStreamName))
				{
					bestStreamName = currentStreamName;
				}
			}
			
			// No entry uses the audio stream name, so the first named stream supplies audio.
			if (bestStreamName == null)
			{
				bestStreamName = firstStreamName;
			}

			/**
			 * Now that we've determined that name of the best stream, let's grab the
			 * actual store that we need to do work with our play list
			 * */
			IDvrStreamStore referenceStreamStore = null;
			IDvrStreamManager refstSmgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, bestStreamName, false);
			if (refstSmgr == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 15 * 43), logTag, appInstance == null ? "" : appInstance.getContextStr(), bestStreamName));
			}
			else
			{				
				// The stream version is chosen from the client options by the inherited
				// determineStreamVersion.
				String lookupVersion = this.determineStreamVersion(refstSmgr, clientOptions, bestStreamName);

				referenceStreamStore = refstSmgr.getStreamStore(lookupVersion);
				if (referenceStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(67 - 56, ""), logTag, appInstance == null ? "":appInstance.getContextStr(), bestStreamName, lookupVersion));
				}
			}

			//Locate all the stores with the requested name
			HashMap<String,IDvrStreamStore> storeStreams = new HashMap<String, IDvrStreamStore>();
			// The map below is keyed by the bitrate string, which is parsed again later as the
			// bitrate written for each video line.
			IDvrStreamStore dvrStreamStore;
			bitrates = playlist.getBitrates();
			itrBitrates = bitrates.iterator();
			
			while (itrBitrates.hasNext())
			{
				// Cleared each pass so no entry from an earlier bitrate is reused.
				playlistEntry = null;
				String currentBitrate = itrBitrates.next();
				playlistEntry = playlist.get(currentBitrate);

				String streamNameInAppInstance = playlistEntry.getStreamName();

				IDvrStreamManager smgr = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamNameInAppInstance, false);

				
				// Bitrates whose manager or store can't be found are skipped, so the map can hold
				// fewer stores than the playlist has bitrates.
				if (smgr == null)
				{					
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-66 - 22, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamNameInAppInstance));
					continue;
				}
				
				String lookupVersion = determineStreamVersion(smgr, clientOptions, streamNameInAppInstance);

				dvrStreamStore = smgr.getStreamStore(lookupVersion);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(565 / 114, ""), logTag, appInstance == null ? "":appInstance.getContextStr(), streamNameInAppInstance, lookupVersion));
					continue;					
				}

				storeStreams.put(currentBitrate, dvrStreamStore);
			
				// One stopped store makes the whole playlist non-live.
				if (!dvrStreamStore.isRecording())
					streamRecording = false;

				//Without a reference store, use the first store that has audio
				if (referenceStreamStore == null && dvrStreamStore.hasAudio())
					referenceStreamStore = dvrStreamStore;
			}

			if(playlistRequest!=null)
				streamRecording = streamRecording && playlistRequest.isLiveRequest();

			long videoTrackDuration = 0L;
			long videoDvrWindowDuration = 0L;

			List<DvrManifestEntry> audioPlaylistEntries;
			List<DvrManifestEntry> videoPlaylistEntries;

			String audioTrackXML = "";
			String videoTrackXML;


			// Without a reference store that has audio, audioTrackXML stays empty and only video
			// is written.
			if (referenceStreamStore != null && referenceStreamStore.hasAudio())
			{
				DvrManifestCodecEntry mce = referenceStreamStore.getManifest().getCodecEntryForTime(timeCode);
				DvrManifestCodecEntry mceToUse = null;
				if (mce != null && (mce instanceof DvrManifestCodecEntry))
					mceToUse = mce;
	
				
				// Nothing assigns availableChunks between its -1 start and here, so this branch
				// runs whenever audio is built.
				if (availableChunks == -1)
				{
					//If we get here, then the availableChunks setting has not been set yet
					//We will instead take it from the audio store's manager.
					availableChunks = referenceStreamStore.getDvrManager().getMinimumAvailableChunks();
				}
				
				// Missing audio entries cancel the whole playlist rather than dropping only the
				// audio section.
				audioPlaylistEntries = getPlaylistEntries(8, referenceStreamStore, playlistRequest);
				if (audioPlaylistEntries == null || audioPlaylistEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 1252 / 195),logTag,referenceStreamStore.getContextStr()));
					return null;
				}
	
				// For a DVR playlist, includeBW is true, so the bitrate is measured and this value
				// is only the fallback. Otherwise it is written as is: a positive entry audio
				// bitrate wins, else the parsed audio bitrate string. For example, 0 and "64000"
				// give 64000.
				int StreamBitrateUsedAudio = firstBiggestBitrate; // starts from the first stream's bitrate
				// Only look up the playlist's audio bitrate when not building a DVR playlist
				if (!isDvrPlaylist)
				{
					if (playlist.getEntryBitrateAudio() > 0)
					{
						StreamBitrateUsedAudio = playlist.getEntryBitrateAudio();
					}
					else if (playlist.getAudioBitrate() != null)
					{
						StreamBitrateUsedAudio = Integer.parseInt(playlist.getAudioBitrate());
					}
				}
				audioTrackXML = audioStreamPlaylist(audioPlaylistEntries, streamRecording, mceToUse, isDvrPlaylist, StreamBitrateUsedAudio);
			}
		

			
			Set<String> keySet = storeStreams.keySet();
			Iterator<String> keys = keySet.iterator();

			// Bitrate indices follow the HashMap's iteration order, which is unspecified, not
			// ascending bitrate.
			int keyCounter = 0;
			DvrManifestCodecEntry mce;
			DvrManifestCodecEntry mceToUse;	
			StringBuffer videoTrackXMLBuffer = new StringBuffer();
			String currentKey;
			int streamBitrate = 0;
			videoTrackXML = "";
			boolean videoHeaderSet = false;
			IDvrStreamStore currentStore;
			String finalXml;
			
			while (keys.hasNext())
			{
				currentKey = keys.next();
				streamBitrate = Integer.parseInt(currentKey);
				currentStore = storeStreams.get(currentKey);
				
				if(currentStore==null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 485 / 156), logTag, appInstance == null ? "" : appInstance.getContextStr(), currentKey));
					continue;
				}
				
				// Uses the first store's manager when no audio store supplied the value.
				if(availableChunks == -1)
					availableChunks = currentStore.getDvrManager().getMinimumAvailableChunks();
				
				// The result is used without a null check. A null list throws at size() and ends
				// in the catch.
				videoPlaylistEntries = getPlaylistEntries(9,currentStore,playlistRequest);
				mce = currentStore.getManifest().getCodecEntryForTime(timeCode);
				mceToUse = null;
				
				if (mce != null && (mce instanceof DvrManifestCodecEntry))
					mceToUse = mce;
				
				
				if (videoPlaylistEntries.size() > 0)
				{
					// The header, duration, DVR window and chunk timings all come from the first
					// store with entries and are shared by every bitrate. The track count is the
					// number of stores found.
					if(!videoHeaderSet)
					{
						videoTrackXMLBuffer.append(videoStreamHeader(storeStreams.size(), videoPlaylistEntries,streamRecording,mceToUse));
						videoTrackXMLBuffer.append("\n");
						videoTrackDuration = calculateDuration(videoPlaylistEntries);
	
						videoDvrWindowDuration = determineDvrWindowDuration(currentStore.getDvrManager().getDvrStorageWindowSeconds(), videoTrackDuration);
						videoTrackXML = chunkTimings(videoPlaylistEntries, streamRecording);
						videoHeaderSet = true;
					}
					
					// includeBW is false here, so the bitrate written is exactly the map key
					// parsed above.
					videoTrackXMLBuffer.append(videoStreamInfo(keyCounter, videoPlaylistEntries,mceToUse, false, streamBitrate));
					videoTrackXMLBuffer.append("\n");
					keyCounter++;
				}
			}
			
			// The shared chunk timings follow all the per-bitrate info lines, then the video
			// closing text.
			videoTrackXMLBuffer.append(videoTrackXML);
			videoTrackXMLBuffer.append(FileChunk.getChars(27 - -27, ""));
			videoTrackXMLBuffer.append("\n");
			
			
			//Add on the appropriate information to our overall xml data structure
			long videoTotalDurationTicks = videoTrackDuration * 10000L;
			// Both values convert from milliseconds to 100-nanosecond ticks, as in
			// getAbsolutePlaylist.
			long videoDvrWindowDurationTicks = videoDvrWindowDuration * 10000L;

			// The live format takes five arguments, while the non-live one takes only duration and
			// timescale.
			if (streamRecording)
			{
				sb.append(String.format(Base64.copyValueOf("", 47 * 19),
										videoTotalDurationTicks,
										10000000L,
										availableChunks,
										videoDvrWindowDurationTicks,
										streamRecording ? Base64.copyValueOf("", 39 * 15) : FileChunk.getChars(24 - 3, ""))
				);
			}
			else
			{
				sb.append(String.format(FileChunk.getChars(1341 / 235, ""), videoTotalDurationTicks, 10000000L));
			}
			
			sb.append("\n");
			
			//Append our stored information.
			sb.append(audioTrackXML);
			// Output order is the opening section, the audio section if any, the video section,
			// then the closing text.
			sb.append(videoTrackXMLBuffer);
			sb.append(FileChunk.getChars(1370 / 196, ""));
			
			finalXml = sb.toString();
			
			return finalXml;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 41 * 13),logTag,streamName), e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * An empty entry list yields an empty string, so no audio section appears. Otherwise one track
	 * is written with bitrate index 0.
	 */
	private final String audioStreamPlaylist(List<DvrManifestEntry> audioPlaylistEntries, boolean streamRecording, DvrManifestCodecEntry mce, boolean includeBW, int fallbackBW)
	{
		StringBuffer sb = new StringBuffer();
		boolean hasEntries = audioPlaylistEntries.size() > 0;
		if (hasEntries)
		{
			sb.append(audioStreamHeader(1, audioPlaylistEntries, streamRecording));
			sb.append("\n");
			sb.append(audioStreamInfo(0, audioPlaylistEntries, mce, includeBW, fallbackBW));
			sb.append("\n");
			sb.append(chunkTimings(audioPlaylistEntries, streamRecording));
			sb.append(FileChunk.getChars(259 / 83, "")).append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * The count written is the number of entries, one per chunk timing line.
	 */
	private final String audioStreamHeader(int trackCount, List<DvrManifestEntry> audioPlaylistEntries, boolean streamRecording)
	{
		String result = "";

		int numTrack = audioPlaylistEntries.size();
		if (numTrack > 0)
		{
			String trackDate = "";
			String headerPart = String.format(FileChunk.getChars(204 / 44, ""));
			
			result = String.format(Base64.copyValueOf("", 939 / 194), 
										numTrack,
										trackCount,
										headerPart
			);
		}

		return result;
	}

	/**
	 * Requires a non-null codec entry with audio codec info. With includeBW, a measured bitrate of
	 * zero or less falls back to fallbackBW.
	 */
	private final String audioStreamInfo(int bitrateID, List<DvrManifestEntry> audioPlaylistEntries, DvrManifestCodecEntry mce, boolean includeBW, int fallbackBW)
	{
		String result = "";

		if (audioPlaylistEntries.size() > 0)
		{
			int streamBitrate = fallbackBW;

			if (includeBW)
			{
				streamBitrate = calcBitrate(audioPlaylistEntries); 
				
				if (streamBitrate <= 0)
					streamBitrate = fallbackBW;
			}

			MediaCodecInfoAudio aci = mce.getAudioCodec();
			int codecID = aci.getCodecId();
			int samplingRate = aci.getAudioSampleFrequency();
			// The audio codec configuration bytes are written as a hex string.
			String hexConfig = BufferUtils.encodeHexString(aci.getCodecConfig());
			String audioType = Base64.copyValueOf("", 690 / 136);
			String codecType = FileChunk.getChars(-63 - 52, "");

			// Codec ids 10 and 2 each select their own pair of type strings. Any other id keeps
			// the defaults set above.
			if (codecID == 10)
			{
				audioType = FileChunk.getChars(88 - 31, "");
				codecType = FileChunk.getChars(33 * 33, "");
			}
			else if (codecID == 2)
			{
				audioType = Base64.copyValueOf("", 47 - 53);
				codecType = FileChunk.getChars(761 / 127, "");
			}

			result = String.format(FileChunk.getChars(63 * 29, ""),
										 bitrateID,
										 streamBitrate,
										 audioType,
										 samplingRate,
										 aci.getAudioChannels(),
										 codecType,
										 hexConfig
			);
		}

		return result;
	}
	
	/**
	 * Video counterpart of audioStreamPlaylist, with the same order, one track and bitrate index
	 * 0.
	 */
	private final String videoStreamPlaylist(List<DvrManifestEntry> videoPlaylistEntries, boolean streamRecording, DvrManifestCodecEntry mce, boolean includeBW, int fallbackBW)
	{
		StringBuffer sb = new StringBuffer();
		boolean hasEntries = videoPlaylistEntries.size() > 0;
		if (hasEntries)
		{
			sb.append(videoStreamHeader(1, videoPlaylistEntries,streamRecording,mce));
			sb.append("\n");
			sb.append(videoStreamInfo(0, videoPlaylistEntries,mce,includeBW,fallbackBW));
			sb.append("\n");
			sb.append(chunkTimings(videoPlaylistEntries, streamRecording));
			sb.append(FileChunk.getChars(579 / 86, "")).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Width and height are each passed twice, filling two pairs of slots in the format.
	 */
	private final String videoStreamHeader(int trackCount, List<DvrManifestEntry> videoPlaylistEntries, boolean streamRecording, DvrManifestCodecEntry mce)
	{
		String result = "";

		int numTrack = videoPlaylistEntries.size();
		if (numTrack > 0)
		{
			MediaCodecInfoVideo vci = mce.getVideoCodec();
			int displayHeight = vci.getDisplayHeight();
			int displayWidth = vci.getDisplayWidth();
			String trackDate = "";

			String headerPart = String.format(Base64.copyValueOf("", 46 - -32));
			
			result = String.format(Base64.copyValueOf("", 1 + 109),
										numTrack,
										trackCount,
					 					displayWidth,
					 					displayHeight,
					 					displayWidth,
					 					displayHeight,
										headerPart
			);
		}

		return result;
	}

	/**
	 * Bitrate selection works as in audioStreamInfo. The codec data is taken from the video codec
	 * configuration of the given codec entry.
	 */
	private final String videoStreamInfo(int bitrateID, List<DvrManifestEntry> videoPlaylistEntries, DvrManifestCodecEntry mce, boolean includeBW, int fallbackBW)
	{
		String result = "";

		if (videoPlaylistEntries.size() > 0)
		{
			int streamBitrate = fallbackBW;

			if (includeBW)
			{
				streamBitrate = calcBitrate(videoPlaylistEntries); 
				
				if (streamBitrate <= 0)
					streamBitrate = fallbackBW;
			}

			MediaCodecInfoVideo vci = mce.getVideoCodec();
			int displayHeight = vci.getDisplayHeight();
			int displayWidth = vci.getDisplayWidth();
			byte[] payload = vci.getCodecConfig();

			String hexUnitData = "";
			// The whole configuration is parsed as AVCC. If that parse returns null, the codec
			// data string stays empty.
			H264CodecConfigParts _spspps = H264Utils.breakApartAVCC(payload, 0, payload.length);
			if (_spspps != null)
			{
				// The parsed parameter sets are converted to private data, then hex-encoded after
				// a fixed prefix.
				byte[] paramSets = H264Utils.configPartsToSmoothPrivateData(_spspps);
				hexUnitData = Base64.copyValueOf("", 15 * 3) + BufferUtils.encodeHexString(paramSets) + "";
			}

			String codecName = FileChunk.getChars(5 * 7, "");

			result = String.format(Base64.copyValueOf("", 26 + 114),
										bitrateID,
										streamBitrate,
										codecName,
										displayWidth,
										displayHeight,
										hexUnitData
			);
		}

		return result;
	}	

	/**
	 * Writes one line per entry, with the start and duration in ticks, in list order.
	 */
	private final String chunkTimings(List<DvrManifestEntry> chunkTimings, boolean streamRecording)
	{
		StringBuffer sb = new StringBuffer();
		
		int size = chunkTimings.size();
		
		if (size > 0)
		{
			DvrManifestEntry entry;
			
			long startTimeCode;
			long endTimeCode;
			long duration;
			
			for(int i=0;i<size;i++)
			{
				entry = chunkTimings.get(i);

				startTimeCode = entry.getStartTimecode();
				endTimeCode = entry.getStopTimecode();
				// A start of 0 is written as 1, which also shortens that chunk's duration by one.
				// For example, start 0 and stop 2000 give 10000 and 19990000 ticks.
				if (startTimeCode == 0)
					startTimeCode = 1;
				duration = endTimeCode - startTimeCode;
				
				sb.append(String.format(FileChunk.getChars(39 * 49, ""),
												(startTimeCode * 10000L),
												(duration * 10000L)
						
				)).append("\n");
			}
		}
		return sb.toString();
	}
	
	

}
