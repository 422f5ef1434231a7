/*
 * Contract for a chunk writer. startChunk takes stream mode, codecs and start timecode, endChunk
 * takes the end timecode, and addToChunk takes one packet holder at a time. The isPacketize flags
 * report which of audio, video and data it handles.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
