/*
 * Contract implemented by HTTPStreamerSanJoseIndexBase and so by the live index. init supplies the
 * context, session, stream name, extension and play window. open, indexFile, getChunk and close
 * then manage the media, and the name, bitrate, playlist and ABST methods describe the renditions.
 * bitrateStrToStreamName maps a bitrate key back to a stream name.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String baseDir, String streamExt, String streamName, long playStart, long playDuration);
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public void close();
	public void open();
	/**
	 * bitrateItemIndex selects the rendition and chunkCounter selects the chunk within it; the
	 * live index returns null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateItemIndex, long chunkCounter);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte[] getABSTData(String streamsName);
	public String bitrateStrToStreamName(String bitrateStr);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
}
