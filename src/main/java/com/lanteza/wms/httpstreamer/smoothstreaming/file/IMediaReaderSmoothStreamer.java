/*
 * Reads a media file for Smooth streaming VOD. The setters choose the tracks, the manifest version
 * and the session that receives file info, while init and open point the reader at a stream.
 * indexEntry fills an index entry. The fragment getters then build one track fragment, whose start
 * time must match a start recorded by indexEntry, as MediaReaderH264SmoothStreamer shows.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaReaderSmoothStreamer
{
	public void setSmoothVideo(boolean isVideo);

	public void setSmoothAudio(boolean isAudio);

	public void setSmoothStreamingMediaMajorVersion(int majorVersion);

	public void setSmoothStreamingMediaMinorVersion(int minorVersion);

	public void setHttpStreamerSession(IHTTPStreamerSession httpSession);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String streamName);

	public void open(String basePath, String streamName);

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public RTPPacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);

	public RTPPacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);
}
