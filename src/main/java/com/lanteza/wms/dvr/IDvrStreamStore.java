/*
 * One stored DVR stream: its recording and playback state, the chunks it stores per track, and
 * lookups of chunks and manifest entries by time or by index. It also exposes its purge
 * controller, chunker, file system, manifest and owning manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;
import com.lanteza.wms.amf.AMFPacket;

public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	/**
	 * The four recording transitions each report success with a boolean.
	 */
	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public void reset();

	/**
	 * Takes a duration and a packet holder for each of video, audio and data in a single call.
	 */
	public void storeChunks(int videoDuration, DvrPacketHolder videoPackets, int audioDuration, DvrPacketHolder audioPackets, int dataDuration, DvrPacketHolder dataPackets);

	/**
	 * Chunks and entries are looked up by an int track type plus either a time key or an index.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long timeKey);

	public DvrChunk getDvrChunkByIndex(int type, int chunkIndex);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long time, int limit);

	public long getClosestStartTime(int type, long approxDvrStartTime);

	public void purgeEntries(DvrManifestEntryRangeGroup entryRanges);

	public String getStreamName();

	public String getContextStr();

	public IDvrPurgeController getPurgeController();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();

	public void addManifestEntries(List<DvrManifestEntry> entriesToAdd);

	public void storeOnMetadata(long packetTimecode, AMFPacket onMetadata);
}
