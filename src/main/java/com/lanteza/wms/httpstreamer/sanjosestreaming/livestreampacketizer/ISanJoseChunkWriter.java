/*
 * Receives media for HDS chunks. Codec info and metadata arrive through the setters. Each chunk is
 * opened by startChunk with its stream mode, codec ids and starting timecode, and closed by
 * endChunk with its ending timecode. Packets arrive through addToChunk, and the isPacketize
 * methods report which packet kinds the writer takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long startingTimecode);

	public void endChunk(long endingTimecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
