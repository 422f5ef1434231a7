/*
 * Turns a track's buffered packets (data, audio or video) into one DvrChunk from a flush time,
 * sequence number and duration, and an AMF onMetadata packet into a chunk.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrDataChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrAudioChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrVideoChunk(long lastFlush, int nSeqNum, int duration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrStart,long packetTimecode,AMFPacket holder);
}
