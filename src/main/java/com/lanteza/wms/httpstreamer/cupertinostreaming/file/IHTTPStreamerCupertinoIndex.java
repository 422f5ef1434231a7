/*
 * Defines the index a Cupertino HTTP streamer builds for one file: an ordered list of index items
 * that mark chunk time ranges, plus stream-wide metadata such as stream mode, bitrates, codec
 * info, duration, ID3 frames, encryption details and a play window. A media reader's indexing pass
 * fills it through the setters and addIndexItem, and chunk requests later look items up by
 * position to fill chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public abstract interface IHTTPStreamerCupertinoIndex
{
	public String getPlaylistStr(boolean useFullUrl);
	
	public abstract void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String path, String streamExt, String streamName, long playStart, long playDuration);
	
	public abstract void indexFile(IHTTPStreamerSession httpStreamerSession);
	
	public abstract void close();
	
	public abstract void open();
	
	public abstract int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	
	public abstract int getIndexCount();
	
	public abstract IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	
	public abstract String getTitleStr();
	
	public abstract void setTitleStr(String titleStr);
	
	public abstract boolean isDoEncryption();
	
	public abstract String getEncURL();
	
	public abstract CupertinoEncInfo getEncInfo();
	
	public abstract LiveStreamPacketizerCupertinoChunk getChunk(String chunkUrl, boolean isAudio);
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio);
	
	public abstract IHTTPStreamerApplicationContext getApplicationContext();
	
	/**
	 * May be null; the MP3 reader then skips recording file info in the session.
	 */
	public abstract IHTTPStreamerSession getHttpStreamerSession();
	
	public abstract String getStreamName();
	
	public abstract List<String> getStreamNames();
	
	public abstract List<String> getStreamNamesRaw();
	
	public abstract int getStreamMode();
	
	public abstract void setStreamMode(int streamMode);
	
	public abstract int getAudioBitrate();
	
	public abstract void setAudioBitrate(int audioBitrate);
	
	public abstract int getVideoBitrate();
	
	public abstract void setVideoBitrate(int videoBitrate);
	
	public abstract int getAudioCodec();
	
	public abstract void setAudioCodec(int audioCodec);
	
	public abstract int getID3Bitrate(boolean isAudio);
	
	/**
	 * May return null; the MP3 reader checks before adding an attached picture frame to it.
	 */
	public abstract ID3Frames getID3FramesHeader();
	
	public abstract ID3Frames getID3FramesFooter();
	
	public abstract ID3Frames getID3FramesHeaderAudio();
	
	public abstract ID3Frames getID3FramesFooterAudio();
	
	public abstract MediaCodecInfoVideo getCodecInfoVideo();
	
	/**
	 * The MP3 reader writes channels, frequency and codec fields into the returned object without
	 * a null check, so implementations need to return a live instance.
	 */
	public abstract MediaCodecInfoAudio getCodecInfoAudio();
	
	public abstract String getCodecsStr();
	
	public abstract String getCodecsAudioStr();
	
	public abstract String getResolutionStr();

	public abstract double getDuration();
	
	/**
	 * The MP3 reader passes seconds here, derived from its millisecond duration.
	 */
	public abstract void setDuration(double duration);
	
	public abstract WMSProperties getProperties();

	/**
	 * The MP3 reader reads this as a millisecond offset and starts indexing there only when it is
	 * above zero.
	 */
	public abstract long getPlayStart();

	public abstract void setPlayStart(long playStart);

	/**
	 * A value of zero or less means play to the end; otherwise the MP3 reader stops at playStart
	 * plus this, capped at the media duration.
	 */
	public abstract long getPlayDuration();

	public abstract void setPlayDuration(long playDuration);
}
