/*
 * Keeps an ordered list of index items for one stream and turns it into playlist text and into
 * per-chunk objects. The seven-argument init stores the session and stream details and reads the
 * playlist-URL flags from properties, while the no-argument init loads the chunk duration target
 * once before the first playlist is built. getPlaylistStr walks the items twice, first to find the
 * largest rounded item duration and then to write an optional encryption line, a duration line and
 * a chunk URL for each item. getChunk maps a chunk file name back to an item and passes it to the
 * subclass's fillChunk, and codec and resolution strings are derived from the stored codec info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {
	
	/**
	 * List order is chunk order: the item at position i is served as chunk number i + 1, both in
	 * the playlist URLs and in getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds; getPlaylistStr divides by 1000, so the default of 10000 gives a 10-second
	 * target.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init has read the duration properties, so that lookup
	 * happens only once.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	/**
	 * Defaults to the same value init gives codecInfoAudio; getPlaylistStr compares it with 2 to
	 * choose the audio stream mode.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0L;
	protected long playDuration = -1L;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Each flag is read four times, each read passing the current value as its default, so a later
	 * key that is set overrides an earlier one and a missing key keeps the previous value.
	 * Application-instance properties are read after the context properties and therefore win.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String path, String streamExt, String streamName, long playStart, long playDuration) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		// These ids match the only switch cases in videoCodecStr and audioCodecStr, so codec
		// strings can be produced only once the info objects also carry profile, level or object
		// type.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties props = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		relativePlaylistItems = props.getPropertyBoolean(Base64.copyValueOf("", 642 / 184), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.copyValueOf("", -57 - -24), relativePlaylistItems);
		relativePlaylistItems = props.getPropertyBoolean(FileChunk.getChars(-37 - -34, ""), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(FileChunk.getChars(36 - 24, ""), relativePlaylistItems);

		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.getChars(-24 - 41, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.copyValueOf("", -18 - -33), relativePlaylistPlaylists);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.copyValueOf("", -35 - -52), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.copyValueOf("", 519 / 126), relativePlaylistPlaylists);
	}
	
	/**
	 * Resolves a play alias through ApplicationInstance, so appInstance must be that class or the
	 * cast throws. The extension is then split off with ModuleUtils.decodeStreamExtension, and
	 * null comes back when alias resolution yields null.
	 */
	protected String adjustStreamName(String streamName) {
		String adjustedStreamName = "";
		String extPart = Base64.copyValueOf("", 157 / 34);
		String actualStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (actualStreamName != null) {
			// The returned array holds the bare name at index 0 and the extension part at index 1.
			String _extPart[] = ModuleUtils.decodeStreamExtension(actualStreamName, extPart);
			actualStreamName = _extPart[0];
			String streamExtPart = _extPart[1];
			boolean hasExt = actualStreamName.indexOf(Base64.copyValueOf("", 117 + 52)) >= 0;
			int sidx2 = actualStreamName.indexOf("");
			if (!hasExt && sidx2 >= 0) {
				streamExtPart = actualStreamName.substring(sidx2 + 1);
				actualStreamName = actualStreamName.substring(0, sidx2);
			}
		}
		adjustedStreamName = actualStreamName;
		return adjustedStreamName;
	}

	public void close() {
	}
	
	public void open() {
	}

	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}
	
	/**
	 * Unlike getStreamNames, returns the name as given, with no alias resolution or extension
	 * stripping.
	 */
	public List<String> getStreamNamesRaw() {
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * The list is empty rather than holding null when the alias does not resolve.
	 */
	public List<String> getStreamNames() {
		List<String> streamNames = new ArrayList<String>();
		String adjustedStreamName = adjustStreamName(streamName);
		if (adjustedStreamName != null)
			streamNames.add(adjustedStreamName);
		return streamNames;
	}

	/**
	 * Chunk numbers are 1-based: a file name that maps to 3 reads items.get(2). An index of 0 or
	 * less, or one past the end of items, gives null, and each call builds a new chunk object.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkUrl, boolean isAudio) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkUrl);
		if (chunkIndex > 0) {
			IHTTPStreamerCupertinoIndexItem item = null;
			if ((chunkIndex - 1) < items.size()) {
				item = items.get(chunkIndex - 1);
			}
			if (item != null) {
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, isAudio);
			}
		}
		return chunk;
	}

	public void init() {
		if (init) {
			WMSProperties props = appContext.getProperties();
			// Reads HTTP streamer properties for the application instance, not the general
			// properties used by the other init.
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(780 / 169, ""), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.copyValueOf("", 3 + 14), chunkDurationTarget);
			chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(15 * 53, ""), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.copyValueOf("", 39 - 56), chunkDurationTarget);

			init = false;
		}
	}

	/**
	 * Calls init first so the duration target is loaded before being used as the minimum for
	 * maxDuration.
	 */
	public String getPlaylistStr(boolean isAudio) {
		
		init();
		
		StringBuffer sbM3U8 = new StringBuffer();
		// With the default 10000 this yields 10; if parsing fails, maxDuration keeps its starting
		// value of 10.
		String durationTargetStr = Math.round(chunkDurationTarget / 1000) + "";
		sbM3U8.append(Base64.copyValueOf("", 351 / 74));
		long maxDuration = 10;
		try {
			maxDuration = Long.parseLong(durationTargetStr);
		} catch (Exception e) {}
		long indexCount = 0L;
		for(IHTTPStreamerCupertinoIndexItem item : items) {
			// Each duration is measured from the sum of earlier rounded durations, not the
			// previous stop time, so rounding error does not accumulate. Stop times 9400 and 20100
			// give round(9.4) = 9, then round((20100 - 9000) / 1000) = 11. Any result of 0 or less
			// is raised to 1.
			int duration = (int) Math.round((item.getStopTimecode() - indexCount) / 1000.0);
			if (duration <= 0) {
				duration = 1;
			}
			if (duration > maxDuration)
				maxDuration = duration;
			indexCount += (long) (duration * 1000);
		}
		
		// maxDuration is at least the target and at least the longest rounded item, for example 11
		// in the trace above.
		sbM3U8.append(FileChunk.getChars(3 + 79, "") + maxDuration + "" + "\n");

		sbM3U8.append(FileChunk.getChars(1167 / 233, ""));

		String encInfoURLLast = "";
		long indexCount2 = 0;
		long cumDuration = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> indexItems = items.iterator();
		// This second pass starts from the first item's start timecode, while the first pass
		// starts from 0, so the two passes can round differently when the first item does not
		// start at 0.
		if (items.size() > 0)
			cumDuration = items.get(0).getStartTimecode();
		
		while (indexItems.hasNext()) {
			IHTTPStreamerCupertinoIndexItem indexItem = indexItems.next();
			CupertinoEncInfo encInfoLocal = indexItem.getEncInfo();
			if (encInfoLocal != null) {
				String encInfoURL = encInfoLocal.getEncUrl();
				if (encInfoURL == null)
					encInfoURL = "";
				// A line is written only for a non-empty URL that differs from the last one
				// written, so consecutive items sharing a key produce a single line.
				if (encInfoURL.length() > 0 && !encInfoURLLast.equals(encInfoURL)) {
					encInfoURLLast = encInfoURL;
					String str = FileChunk.getChars(243 / 46, "");
					str = str.replace("", FileChunk.getChars(37 * 25, ""));
					String freq = "";
					if (encInfoURL.indexOf("") >= 0)
						freq = "";
					str = str.replace(FileChunk.getChars(46 - -20, ""), encInfoURL + freq + Base64.copyValueOf("", 193 / 39));
					sbM3U8.append(str + "\n");
				}
			}

			int duration = (int) Math.round((indexItem.getStopTimecode() - cumDuration) / 1000.0);
			if (duration <= 0)
				duration = 1;
			cumDuration += (long) (duration * 1000);

			// Counts from 1, matching getChunk, which subtracts 1 before looking up the item.
			indexCount2++;
			String chunkUrl;
			if (relativePlaylistItems)
				chunkUrl = Base64.copyValueOf("", 376 / 58);
			else
				chunkUrl = Base64.copyValueOf("", 7 - 27);

			// A local copy keeps the field unchanged: audio playlists use mode 2 when audioCodec
			// is 2 and mode 3 otherwise. The mode then picks the file extension put into the chunk
			// URL.
			int streamMode = this.streamMode;
			if (isAudio) {
				if (audioCodec == 2)
					streamMode = 2;
				else
					streamMode = 3;
			}
			sbM3U8.append(Base64.copyValueOf("", -1 - -30) + duration + "" + titleStr + "\n");
			sbM3U8.append(chunkUrl.replace(Base64.copyValueOf("", 59 + 64), "".replace(FileChunk.getChars(43 * 13, ""), indexCount2 + ""))
					.replace(FileChunk.getChars(827 / 160, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n");
		}

		sbM3U8.append(FileChunk.getChars(631 / 95, ""));
		return sbM3U8.toString();
	}
	
	/**
	 * Returns the new item's position, which is size minus 1, so the first item added gets 0 and
	 * is served as chunk 1.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem) {
		items.add(indexItem);
		return items.size()-1;
	}

	public int getIndexCount() {
		return items.size();
	}

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index) {
		// Only the upper bound is checked; a negative index reaches ArrayList.get, which throws
		// IndexOutOfBoundsException.
		if (index < items.size()) {
			return items.get(index);
		}
		return null;
	}

	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	/**
	 * Depends only on the index-level encInfo; getPlaylistStr uses each item's own encInfo
	 * instead.
	 */
	public boolean isDoEncryption() {
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}
	
	public String getEncURL() {
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
	
	public int getStreamMode() {
		return streamMode;
	}
	
	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() {
		return this.audioBitrate;
	}

	public int getID3Bitrate(boolean isAudio) {
		return 0;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate() {
		return this.videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}
	
	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	/**
	 * getChunk calls this with a new chunk already numbered from the URL; the subclass fills it
	 * with the item's media for the audio or full rendition.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio);

	public ID3Frames getID3FramesHeader() {
		return null;
	}

	public ID3Frames getID3FramesFooter() {
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}

	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio strings with a separator when both exist, returns whichever one
	 * exists otherwise, and returns null when neither can be built.
	 */
	public String getCodecsStr() {
		String aStr = null;
		String vStr = null;
		String codecStr = null;
		
		aStr = audioCodecStr(codecInfoAudio);
		vStr = videoCodecStr(codecInfoVideo);
		
		if (vStr != null && aStr != null)
			codecStr = vStr + Base64.copyValueOf("", 63 * 31) + aStr;
		else if (vStr != null)
			codecStr = vStr;
		else if (aStr != null)
			codecStr = aStr;
		
		return codecStr;
	}

	public String getCodecsAudioStr() {
		String aStr = audioCodecStr(codecInfoAudio);
		return aStr;
	}
	
	public String getResolutionStr() {
		return displaySizeStr(codecInfoVideo);
	}
	
	/**
	 * Codec id 2 always yields a string with the object type appended, id 10 only when the object
	 * type is positive, and any other id gives null.
	 */
	private final String audioCodecStr(MediaCodecInfoAudio codecInfoAudio) {
		String aStr = null;
		if (codecInfoAudio != null) {
			switch (codecInfoAudio.getCodecId()) {
				case 2:
					aStr = FileChunk.getChars(9 * 33, "") + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						aStr = FileChunk.getChars(31 - 13, "") + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return aStr;
	}

	/**
	 * Only codec id 7 with a positive level and profile yields a string, with the profile written
	 * before the level.
	 */
	private final String videoCodecStr(MediaCodecInfoVideo codecInfoVideo) {
		String vStr = null;
		if (codecInfoVideo != null) {
			switch (codecInfoVideo.getCodecId()) {
				case 7:
					int level = codecInfoVideo.getVideoLevel();
					int profile = codecInfoVideo.getVideoProfile();
					if (level > 0 && profile > 0)
						vStr = Base64.copyValueOf("", 120 + 65) + profile + "" + level;
					break; 
			}
		}
		return vStr;
	}
	
	/**
	 * Null unless both display width and height are positive.
	 */
	private final String displaySizeStr(MediaCodecInfoVideo codecInfoVideo) {
		String resStr = null;
		if (codecInfoVideo != null) {
			int width = codecInfoVideo.getDisplayWidth();
			int height = codecInfoVideo.getDisplayHeight();
			if (width > 0 && height > 0)
				resStr = width + "" + height;
		}
		return resStr;
	}
	
	public double getDuration() {
		return duration;
	}

	public void setDuration(double duration) {
		this.duration = duration;
	}

	public WMSProperties getProperties() {
		return properties;
	}
	
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
