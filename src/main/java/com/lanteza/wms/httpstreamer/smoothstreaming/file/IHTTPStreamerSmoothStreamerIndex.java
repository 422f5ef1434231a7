/*
 * Sets the contract for a Smooth Streaming index over a stream. init supplies the session,
 * application context, stream name, extension and play window. indexFile, open and close manage
 * the index, and getFragment returns a track's fragment by track type, entry index and timecode,
 * with optional header trimming. It also exposes the title, PlayReady key information, per-track
 * encryptors and the video start timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{

	public String getPlaylistStr();

	public List<String> getStreamNames();

	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName, String streamExt, long playStart, long playDuration);

	public void indexFile();

	public void close();

	public void open();

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public RTPPacketFragmentList getFragment(int trackType, int index, long timecode, boolean trimHeader);

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();

	public long getIndexVideoStartTimecode();

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);

}
