/*
 * Builds the stream index and the text manifest for one on-demand stream from a set of per-bitrate
 * audio and video entries, and hands out encrypted-fragment helpers and fragment lookups. A
 * subclass registers entries with addVideoEntry and addAudioEntry, then indexFile opens them,
 * drops unusable ones and re-keys the survivors by bitrate, and only after that do getPlaylistStr
 * and getFragment give results that match those keys. init must run first: it fixes the version
 * numbers, the context string used in logging, and the optional key info that sets up one
 * encryptor per track. The two entry maps and the two primary keys are the shared state that every
 * later step reads.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base that subclasses fill with entries. Each entry is tied back to this index through
 * setStreamerIndex when it is added.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";

	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Keyed by bitrate string. Before indexFile the keys are whatever the subclass passed;
	 * afterwards they are rebuilt from media-info or entry bitrates, which are the keys
	 * getFragment looks up.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps video keys in the order they were added, since the HashMaps have none. indexFile uses
	 * it to pick the primary video and to order the re-keying. It is never rewritten, so it keeps
	 * the original keys.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * Each primary key starts as the first key added and is reassigned by indexFile.
	 * getPlaylistStr takes the duration, fragment list and key media info from the primary entry.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	/**
	 * Defaults give version 2.1 unless init finds overriding properties. Any major version of 2 or
	 * more selects the longer manifest line formats.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected long playStart = 0;
	/**
	 * Both play values are stored as given. The manifest reads the start and duration back from
	 * the entries instead, treating only values above zero as set.
	 */
	protected long playDuration = -1;
	/**
	 * Starts at -1 and is only stored and returned by this class.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Always a one-element list holding the stream name, which may be null before init.
	 */
	public List<String> getStreamNames() { 
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		// The application instance is taken from the context, so appContext must not be null.
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// Each read uses the current value as its default. The instance properties are read after
		// the context properties, so a value set in both places comes from the instance.
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(FileChunk.getChars(13 - 36, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(Base64.copyValueOf("", 37 * 59), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.copyValueOf("", -27 - -26), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.copyValueOf("", 29 * 31), smoothStreamingMediaMinorVersion);
		
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// Key info for the stream is looked up first. A fresh empty one takes its place when none
		// exists, so the module hook below always gets an object it can fill.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		// The cast requires the session to be an HTTPStreamerSessionSmoothStreamer. Module
		// functions may fill in the key info here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession,playReadyKeyInfo);
		// Key info that is still incomplete after the hook is dropped, so the stream is served
		// without encryptors.
		if (!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}
	
	/**
	 * With non-null key info, two separate encryptors are created, one for audio and one for
	 * video, each initialised from the same key info. With null, only the key field is cleared and
	 * the encryptor fields keep what they held.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		
		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);

			// Logs the context string, the algorithm name and the key id once encryption is set
			// up.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(117 - 31, "") + contextStr + Base64.copyValueOf("", 210 / 70) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.getChars(44 - 9, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * A duplicate bitrate replaces the map value but is appended to videoOrder again, so the
	 * re-keying loop in indexFile visits that entry twice.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}

	/**
	 * Audio has no order list. The primary is simply the first bitrate added.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrate;
	}

	/**
	 * Opens the entries, removes video entries that turn out not to be video, and keeps just the
	 * primary audio entry. It then re-keys every survivor by bitrate and numbers the entries.
	 * Entries whose media-info bitrate is zero or less are left out of the rebuilt maps.
	 */
	public void indexFile()
	{
		int numaudioEntries = audioEntries.size();
		int numvideoEntries = videoEntries.size();
		
		// With nothing registered, the method returns at once and the maps and primaries stay
		// unchanged.
		if (numaudioEntries == 0 && numvideoEntries == 0)
			return;

		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;

		// Only the primary audio entry is ever opened. The other audio entries are discarded when
		// audioEntries is replaced below.
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		List<String> videoRemoveList = new ArrayList<String>();
		
		// An entry may have its video flag cleared while it opens. Such keys are collected and
		// removed after the loop, since removing them during it would break the keySet iteration.
		for(String key:videoEntries.keySet())
		{
			videoEntry = videoEntries.get(key);
			indexEntry(videoEntry);
			if (!videoEntry.isVideo())
			{
				videoRemoveList.add(key);			
			}
		}

		// The primary video falls to the first surviving key in videoOrder. If every video entry
		// was removed, it stays null.
		if (videoRemoveList.size() > 0)
		{
			for(String key:videoRemoveList)
				videoEntries.remove(key);

			primaryVideo = null;
			for(String key:videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		// The cast requires the application context to be an
		// HTTPStreamerApplicationContextSmoothStreamer.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		if (audioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			// The primary audio stays null, and audioEntries ends up empty, when the entry is not
			// audio after opening or its media-info bitrate is not positive.
			primaryAudio = null;
			
			indexEntry(audioEntry);
			if (audioEntry.isAudio())
			{
				/*
				 * Copy only the audio entry that matches the bitrate in the media info
				 */
				String bwKey = null;
				int mediaInfoAudioBitRate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (mediaInfoAudioBitRate > 0)
				{
					// Example: media info reports 128000 and the entry bitrate is 96000. With the
					// SMIL-bitrate flag on, the key becomes "96000"; with it off, the key is
					// "128000". An entry bitrate of zero or less falls back to the playlist
					// bitrate string when there is one.
					bwKey = mediaInfoAudioBitRate + "";

					String bwKeyEntry = null;
					int entryAudioBitRate = audioEntry.getEntryBitrateAudio();
					if (entryAudioBitRate > 0)
					{
						bwKeyEntry = entryAudioBitRate + "";
					}
					else if (audioEntry.getPlaylistBitrate() != null)
					{
						bwKeyEntry = audioEntry.getPlaylistBitrate();
					}
					
					if (smoothStreamingUseSMILBitrates && bwKeyEntry != null)
						bwKey = bwKeyEntry;
					
					newAudioEntries.put(bwKey, audioEntry);
					
					if (primaryAudio == null)
						primaryAudio = bwKey;
				}
			}
			audioEntries = newAudioEntries;
		}
					
		
		// Walking videoOrder, not the map, makes the primary video the first usable entry in
		// insertion order.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newvideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

		primaryVideo = null;
		for(String iterBW:videoOrder)
		{
			videoEntry = videoEntries.get(iterBW);
			// Keys removed above, and the repeat visit of a duplicate key, find no entry or the
			// same entry, so nothing new is added for them.
			if (videoEntry == null)
				continue;

			/*
			 * Copy only the video entry that matches the bitrate in the media info
			 */
			String bwKey = null;
			int mediaInfoVideoBitRate = videoEntry.getMediaInfoVideo().getVideoBitrate();
			// An entry whose media-info video bitrate is zero or less is dropped from the rebuilt
			// map.
			if (mediaInfoVideoBitRate > 0)
			{
				bwKey = mediaInfoVideoBitRate + "";

				String bwKeyEntry = null;
				int entryVideoBitRate = videoEntry.getEntryBitrateVideo();
				if (entryVideoBitRate > 0)
				{
					bwKeyEntry = entryVideoBitRate + "";
				}
				else if (videoEntry.getPlaylistBitrate() != null)
				{
					bwKeyEntry = videoEntry.getPlaylistBitrate();
				}
				
				if (smoothStreamingUseSMILBitrates && bwKeyEntry != null)
					bwKey = bwKeyEntry;
				
				// Two entries that map to the same bitrate key collide. The later one replaces the
				// earlier in the map, while the primary keeps the first key.
				newvideoEntries.put(bwKey, videoEntry);
				
				if (primaryVideo == null)
					primaryVideo = bwKey;
			}
		}
		videoEntries = newvideoEntries;
		
		// Numbering runs only after both maps are replaced, so the indexes describe the final
		// maps.
		assignEntryIndexes();
	}

	
	/**
	 * Numbers video and audio entries separately from 0, in HashMap iteration order. The manifest
	 * loop in getPlaylistStr walks the same unchanged keySet, so the numbers it writes match these
	 * indexes.
	 */
	private final void assignEntryIndexes()
	{
		String key = null;
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		String audioKey = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		int videoEntryIndex = 0;
		for(Iterator<String> iter = videoEntries.keySet().iterator(); iter.hasNext(); )
		{
			key = iter.next();
			videoEntry = videoEntries.get(key);
			videoEntry.setIndex(videoEntryIndex);
			videoEntryIndex++;
		}

		int audioEntryIndex = 0;
		for(Iterator<String> iter = audioEntries.keySet().iterator(); iter.hasNext(); )
		{
			audioKey = iter.next();
			audioEntry = audioEntries.get(audioKey);
			audioEntry.setIndex(audioEntryIndex);
			audioEntryIndex++;
		}		
	}
	
	/**
	 * indexFile ignores this return value. It checks isVideo and isAudio on the entry instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * A Set is used, so an entry present in both maps appears, and is closed, only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * Each close is wrapped on its own, so an exception from one entry does not stop the rest from
	 * closing.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		
		for(HTTPStreamerSmoothStreamerIndexEntry entry:allEntries)
		{
			try
			{
				entry.close();
			}
			catch(Exception e)
			{
				
			}
		}
		
		allEntries.clear();
	}
	
	public void open()
	{
		
	}
	
	/**
	 * Writes the manifest in a fixed order: a header holding the version and the longest track
	 * duration, then the audio block, then the video block, then a protection block when there is
	 * key data. Each track block has a stream line, one line per bitrate entry and one duration
	 * line per fragment of the primary entry. It expects indexFile to have run, because the
	 * primary keys must name entries in the maps.
	 */
	public String getPlaylistStr()
	{
		StringBuffer outputStr = new StringBuffer();

		StringBuffer workSb = null;

		long iterDuration = 0;
		List<SmoothStreamerIndexBaseFrag> fragList = null;
		SmoothStreamerIndexBaseFrag frag1;
		SmoothStreamerIndexBaseFrag frag2;

		long trackDuration = 0;

		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		PlayReadyMediaInfo playReadyMediaInfo = null;

		long maxTrackDuration = 0;

		outputStr.append(FileChunk.getChars(477 / 87, ""));
		
		///// get total / max track duration

		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();

			mediaInfoVideo = videoEntry.getMediaInfoVideo();
			trackDuration = mediaInfoVideo.getVideoTrackDuration();
			
			// When a start or duration is set, the duration spans the fragments actually listed.
			// Example: the first fragment at 10000000 and the last ending at 30000000 give
			// 20000000. A last fragment with a negative end uses the full track duration as its
			// end.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				fragList = videoEntry.getVideoFrags();
				if (fragList.size() > 0)
				{
					frag1 = fragList.get(0);
					frag2 = fragList.get(fragList.size()-1);
					long endTimecode = frag2.endTimecode < 0 ? trackDuration : frag2.endTimecode;
					trackDuration = endTimecode - frag1.timecode;
				}
			}
			
			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}
		// Audio is checked after video, so the audio entry's media info wins for the protection
		// block when both tracks have one. The larger of the two track durations goes into the
		// header.
		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();

			mediaInfoAudio = audioEntry.getMediaInfoAudio();
			trackDuration = mediaInfoAudio.getAudioTrackDuration();
			
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				fragList = audioEntry.getAudioFrags();
				if (fragList.size() > 0)
				{
					frag1 = fragList.get(0);
					frag2 = fragList.get(fragList.size()-1);
					long endTimecode = frag2.endTimecode < 0 ? trackDuration : frag2.endTimecode;
					trackDuration = endTimecode - frag1.timecode;
				}
			}
			
			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}

		///// build manifest

		outputStr.append(Base64.copyValueOf("", -12 + 117) + smoothStreamingMediaMajorVersion + Base64.copyValueOf("", 127 - 61) + smoothStreamingMediaMinorVersion + FileChunk.getChars(3 * 33, "") + maxTrackDuration + Base64.copyValueOf("", 21 * 9) + "\n");

		///// audio

		if (audioEntry != null)
		{
			// The header line has already been written by this point. Start and duration
			// attributes are added only when above zero, and the separator only goes between the
			// two.
			workSb = new StringBuffer();
			
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			
			if (playStart > 0)
			{
				if (workSb.length() > 0)
					workSb.append(FileChunk.getChars(29 + 85, ""));
				workSb.append(FileChunk.getChars(661 / 154, ""));
				workSb.append(playStart);
			}

			if (playDuration > 0)
			{
				if (workSb.length() > 0)
					workSb.append(Base64.copyValueOf("", 674 / 126));
				workSb.append(FileChunk.getChars(29 * 49, ""));
				workSb.append(playDuration);
			}

			
			String timeAttrs;
			if (workSb.length() > 0)
			{
				timeAttrs = Base64.copyValueOf("", 61 + 84) + workSb.toString();
			}
			else
			{
				timeAttrs = Base64.copyValueOf("", 51 * 35);
			}
			
			// The version 2 format also writes the number of audio entries. Both formats write the
			// primary entry's fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				outputStr.append(FileChunk.getChars(57 * 35, "") + audioEntry.getAudioFrags().size() + Base64.copyValueOf("", 502 / 80) + audioEntries.size() + FileChunk.getChars(1185 / 193, "") + Base64.copyValueOf("", 10 - -1) + FileChunk.getChars(213 / 31, "") + timeAttrs + FileChunk.getChars(28 - 11, "") + "\n");
			}
			else
			{
				outputStr.append(Base64.copyValueOf("", 950 / 206) + audioEntry.getAudioFrags().size() + FileChunk.getChars(50 - 26, "") + FileChunk.getChars(12 + 100, "") + FileChunk.getChars(410 / 70, "") + timeAttrs + Base64.copyValueOf("", 63 * 17) + "\n");
			}

			// After indexFile there is at most one audio entry. Its key, the bitrate string, is
			// written as the stream's index value.
			for(String iterBitrateStr:audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio iterMediaInfoAudio = audioEntries.get(iterBitrateStr).getMediaInfoAudio();

				String audioStreamIndex = iterBitrateStr;
				
				String workStr = "";
				// The wave-format bytes, when present, are written as a hex string. The text
				// around them depends on the major version.
				if (iterMediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					if (smoothStreamingMediaMajorVersion >= 2)
						workStr = " " + FileChunk.getChars(164 / 31, "") + FileChunk.getChars(78 + 95, "") + BufferUtils.encodeHexString(iterMediaInfoAudio.getAudioWaveFormatEx()) + "";
					else
						workStr = " " + FileChunk.getChars(23 - 4, "") + FileChunk.getChars(78 + 95, "") + BufferUtils.encodeHexString(iterMediaInfoAudio.getAudioWaveFormatEx()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = iterMediaInfoAudio.getAudioFourCC();
					outputStr.append(FileChunk.getChars(27 - 17, "") + audioStreamIndex + Base64.copyValueOf("", -15 - 5) + audioFourCC + FileChunk.getChars(710 / 136, "") + iterMediaInfoAudio.getAudioSamplingRate() + Base64.copyValueOf("", 64 + 34) + iterMediaInfoAudio.getAudioChannels() + FileChunk.getChars(30 + 26, "") + iterMediaInfoAudio.getAudioBitsPerSample() + Base64.copyValueOf("", 106 + 47) + iterMediaInfoAudio.getAudioPacketSize() + Base64.copyValueOf("", 25 * 43) + iterMediaInfoAudio.getAudioTag() + "" + workStr + FileChunk.getChars(55 * 51, "") + "\n");
				}
				else
				{
					outputStr.append(FileChunk.getChars(61 * 47, "") + audioStreamIndex + "" + workStr + FileChunk.getChars(-4 - 34, "") + "\n");
				}
			}

			// Each fragment's duration is the next fragment's timecode minus its own. Example:
			// timecodes 0, 20000000 and 40000000, with the last end unset and a track duration of
			// 55000000, give 20000000, 20000000 and 15000000.
			fragList = audioEntry.getAudioFrags();
			int audioFragLen = fragList.size();
			if (audioFragLen > 0)
			{
				long prevTimecode = fragList.get(0).timecode;
				long audioIterDuration;
				for(int x = 0; x < audioFragLen; x++)
				{
					iterDuration = 0;
					
					if (x >= audioFragLen-1)
					{
						frag1 = fragList.get(x);
						if (frag1.endTimecode > 0)
							audioIterDuration = frag1.endTimecode - prevTimecode;
						else
							audioIterDuration = mediaInfoAudio.getAudioTrackDuration() - prevTimecode;
						// Clamps to zero so a track duration shorter than the last timecode never
						// yields a negative duration.
						if (audioIterDuration < 0)
							audioIterDuration = 0;
						iterDuration += audioIterDuration;
					}
					else
					{
						frag2 = fragList.get(x+1);

						iterDuration += frag2.timecode - prevTimecode;

						prevTimecode = frag2.timecode;
					}
					outputStr.append(FileChunk.getChars(61 - -58, "") + iterDuration + FileChunk.getChars(1551 / 240, "") + "\n");
				}
			}
			outputStr.append(FileChunk.getChars(47 + 89, ""));
		}

		///// video

		if (videoEntry != null)
		{
			// The maximum size comes from the entry with the largest pixel area, and the display
			// size is taken from that same entry. Example: 1280x720 against 1920x1080 picks
			// 1920x1080. On equal areas the first entry seen is kept.
			int maxVideoWidth = 0;
			int maxVideoHeight = 0;
			int maxVideoDisplayWidth = 0;
			int maxVideoDisplayHeight = 0;
			int tempWidth = 0;
			int tempHeight = 0;

			for(String iterBitrateStr:videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo iterMediaInfoVideo = videoEntries.get(iterBitrateStr).getMediaInfoVideo();

				tempWidth = iterMediaInfoVideo.getVideoWidth();
				tempHeight = iterMediaInfoVideo.getVideoHeight();

				if (tempWidth * tempHeight > maxVideoWidth * maxVideoHeight)
				{
					maxVideoWidth = tempWidth;
					maxVideoHeight = tempHeight;
					
					maxVideoDisplayWidth = iterMediaInfoVideo.getDisplayWidth();
					maxVideoDisplayHeight = iterMediaInfoVideo.getDisplayHeight();
				}
			}
			
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			
			workSb = new StringBuffer();
			
			if (playStart > 0)
			{
				if (workSb.length() > 0)
					workSb.append(FileChunk.getChars(55 * 55, ""));
				workSb.append(Base64.copyValueOf("", 61 * 25));
				workSb.append(playStart);
			}

			if (playDuration > 0)
			{
				if (workSb.length() > 0)
					workSb.append(Base64.copyValueOf("", -4 - -14));
				workSb.append(FileChunk.getChars(991 / 154, ""));
				workSb.append(playDuration);
			}

			
			String timeAttrs;
			if (workSb.length() > 0)
			{
				timeAttrs = FileChunk.getChars(36 + 102, "") + workSb.toString();
			}
			else
			{
				timeAttrs = Base64.copyValueOf("", 313 / 52);
			}

			// The version 2 line carries the entry count and the maximum sizes. The older line
			// carries the primary entry's FourCC instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				outputStr.append(FileChunk.getChars(2 - -16, "") + videoEntry.getVideoFrags().size() + FileChunk.getChars(-55 - 16, "") + videoEntries.size() + Base64.copyValueOf("", -37 - -41) + maxVideoWidth + FileChunk.getChars(64 + 84, "") + maxVideoHeight + Base64.copyValueOf("", -49 - -48) + maxVideoDisplayWidth + FileChunk.getChars(1457 / 232, "") + maxVideoDisplayHeight + FileChunk.getChars(5 + 55, "") + FileChunk.getChars(30 - -25, "") + Base64.copyValueOf("", 30 - -17) + timeAttrs + FileChunk.getChars(-35 - 11, "") + "\n");
			}
			else
			{
				outputStr.append(FileChunk.getChars(191 / 48, "") + mediaInfoVideo.getVideoFourCC() + FileChunk.getChars(11 - 38, "") + videoEntry.getVideoFrags().size() + Base64.copyValueOf("", -54 - 31) + FileChunk.getChars(84 - 47, "") + FileChunk.getChars(951 / 191, "") + timeAttrs + FileChunk.getChars(110 - 78, "") + "\n");
			}

			// videoIndex advances in the same keySet order that assignEntryIndexes used.
			int videoIndex = 0;
			for(Iterator<String> bitrateIter = videoEntries.keySet().iterator(); bitrateIter.hasNext(); videoIndex++)
			{
				String iterBitrateStr = bitrateIter.next();
				SmoothStreamingMediaInfoVideo iterMediaInfoVideo = videoEntries.get(iterBitrateStr).getMediaInfoVideo();

				String workStr = "";
				// Codec private data, when present, is added as a hex string. Otherwise that part
				// of the line is empty.
				if (iterMediaInfoVideo.getVideoCodecPrivateData() != null)
				{
					workStr = FileChunk.getChars(29 * 33, "") + BufferUtils.encodeHexString(iterMediaInfoVideo.getVideoCodecPrivateData()) + "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					outputStr.append(Base64.copyValueOf("", 115 + 44) + videoIndex + Base64.copyValueOf("", 31 * 5) + iterBitrateStr + FileChunk.getChars(32 - 13, "") + iterMediaInfoVideo.getVideoFourCC() + Base64.copyValueOf("", -7 - 55) + iterMediaInfoVideo.getVideoWidth() + FileChunk.getChars(1623 / 251, "") + iterMediaInfoVideo.getVideoHeight() + "" + workStr + FileChunk.getChars(59 * 19, "") + "\n");
				}
				else
				{
					outputStr.append(Base64.copyValueOf("", -13 - 11) + iterBitrateStr + FileChunk.getChars(5 * 35, "") + mediaInfoVideo.getVideoFourCC() + FileChunk.getChars(-23 - 22, "") + iterMediaInfoVideo.getVideoWidth() + Base64.copyValueOf("", 1340 / 197) + iterMediaInfoVideo.getVideoHeight() + "" + workStr + FileChunk.getChars(886 / 172, "") + "\n");
				}
			}

			// Fragment durations are computed as for audio, from the primary video entry and the
			// video track duration.
			fragList = videoEntry.getVideoFrags();
			int videoFragLen = fragList.size();
			if (videoFragLen > 0)
			{
				long prevTimecode = fragList.get(0).timecode;
				long videoIterDuration;
				for(int x = 0; x < videoFragLen; x++)
				{
					iterDuration = 0;
					
					if (x >= videoFragLen-1)
					{
						frag1 = fragList.get(x);
						if (frag1.endTimecode > 0)
							videoIterDuration = frag1.endTimecode - prevTimecode;
						else
							videoIterDuration = mediaInfoVideo.getVideoTrackDuration() - prevTimecode;
						if (videoIterDuration < 0)
							videoIterDuration = 0;
						iterDuration += videoIterDuration;
					}
					else
					{
						frag2 = fragList.get(x+1);

						iterDuration += frag2.timecode - prevTimecode;

						prevTimecode = frag2.timecode;
					}
					outputStr.append(FileChunk.getChars(1226 / 192, "") + iterDuration + Base64.copyValueOf("", -56 - 29) + "\n");
				}
			}
			outputStr.append(Base64.copyValueOf("", 47 * 5));
		}

		///// protection header

		if (playReadyMediaInfo != null)
		{
			byte[] extraData = null;
			
			String systemID = "";
			String sysID = playReadyMediaInfo.getSystemIdAsString();
			if (sysID != null)
				systemID = FileChunk.getChars(-17 - -38, "") + sysID + "";

			String data = "";
			extraData = playReadyMediaInfo.getExtraData();
			if(extraData != null)
				data = Base64.encodeBytes(extraData, 8);

			outputStr.append(FileChunk.getChars(118 - 14, ""));
			outputStr.append(Base64.copyValueOf("", 1064 / 198) + systemID + "" + data + Base64.copyValueOf("", 983 / 179) + "\n");
			outputStr.append(Base64.copyValueOf("", 121 - 41));
		}
		else
		{
			// Without media-info protection data, the header bytes from the key info set up in
			// init are used. When neither exists, no protection block is written.
			if (playReadyKeyInfo != null)
			{
				String data = "";
				byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
				if(headerBytes != null)
					data = Base64.encodeBytes(headerBytes, 8);
	
				outputStr.append(Base64.copyValueOf("", 126 + 89));
				outputStr.append(FileChunk.getChars(51 - -3, "") + data + Base64.copyValueOf("", 69 + 66) + "\n");
				outputStr.append(Base64.copyValueOf("", 49 * 51));
			}
		}

		outputStr.append(FileChunk.getChars(7 * 63, ""));

		return outputStr.toString();
	}
		
	public String getTitleStr()
	{
		return titleStr;
	}


	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	
	/**
	 * The lookup key is sourceId turned into a string, which matches the bitrate keys set by
	 * indexFile. Packet type 8 reads audio and 9 reads video; any other type, or an unknown key,
	 * returns null.
	 */
	public RTPPacketFragmentList getFragment(int packetType,int sourceId, long timecode,boolean bKeepFragment)
	{
		RTPPacketFragmentList packets = null;
		
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		// 8: audio packet, 9: video packet
		if (packetType == 8)
		{
			entry = audioEntries.get(sourceId+"");
			if (entry != null)
				packets = entry.getAudioFragment(timecode, bKeepFragment);
		}
		else if (packetType == 9)
		{
			entry = videoEntries.get(sourceId+"");
			if (entry != null)
				packets = entry.getVideoFragment(timecode, bKeepFragment);
		}
		
		return packets;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
	    return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Returns -1 until setIndexVideoStartTimecode is called.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	

	public void setIndexVideoStartTimecode(long value)
	{
		indexVideoStartTimecode = value;
	}

}
