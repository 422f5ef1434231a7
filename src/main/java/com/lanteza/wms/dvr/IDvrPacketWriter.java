/*
 * Writes media as chunks: startChunk takes a chunk id, both codecs and a start timecode,
 * addToChunk takes packet holders, and endChunk takes the final video and audio timecodes. Codec
 * setters, per-track canRecord checks and an onMetadata sender complete the contract.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketWriter
{
	public void startChunk(int chunkId, int videoCodec, int audioCodec, long chunkStartTimecode);

	public void endChunk(long videoFinalTimecode, long audioFinalTimecode);

	public void addToChunk(DvrPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void sendOnMetadata(long absTimecode, AMFPacket packet);
}
