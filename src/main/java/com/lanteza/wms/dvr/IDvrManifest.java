/*
 * The index of a DVR store: its entries by type and time, playlist and purge queries, and
 * serialization to and from bytes. Most queries take a type, which selects a channel, and a UTC
 * time in milliseconds. Separate getters report the next index for metadata, codec, time-map and
 * chunk entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public DvrChannelManifest getManifestChannel(int type);

	public long getClosestStartTime(int type, long timeMillisUTC);

	public long expandEndTime(int type, long timeMillisUTC);

	public long expandStartTime(int type, long timeMillisUTC);

	public DvrManifestEntry getDvrEntryByTimeKey(int type, long timeMillisUTC);

	public DvrManifestEntry getDvrEntryByIndex(int type, int index);

	public int getNumberPlaylistEntriesAtTime(int type, long timeMillisUTC);

	public int getNumberPlaylistEntries(int type, long fromTimeMillisUTC, long toTimeMillisUTC);

	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int type, long requestedStartTime);

	public List<DvrManifestEntry> getPlaylistEntriesAtTime(int type, long requestedStartTime, int count);

	public DvrManifestEntry getPlaylistFirstEntry(int type);

	public DvrManifestEntry getAllEntriesLastEntry(int type);

	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long requestedStartTime);

	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long fromTimeMillisUTC, long toTimeMillisUTC);

	public List<DvrManifestEntry> getAllEntriesAtTime(int type, long requestedStartTime, int count);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timeMillis);

	public DvrManifestCodecEntry getCodecEntryForTime(long timeMillis);

	public long getDvrTime(int type);

	public List<DvrManifestEntry> getAllEntries(int type);

	public Map<Integer, DvrManifestEntry> getAllEntriesMap(int type);

	public List<DvrManifestEntry> getAllEntriesInRange(DvrManifestEntryRange entryRange);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entriesToPurge);

	public int getNextMetadataIndex();

	public int getNextCodecIndex();

	public int getNextTimeMapIndex();

	public int getNextChunkIndex();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public byte[] serialize(boolean isPacked);

	public void deserialize(byte[] ba);

	/**
	 * DvrPurgeControllerBase calls this with its cut-off time and passes a non-empty result to the
	 * store's purgeEntries. Null or empty means there is nothing to purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long timeUTC);

	public void importManifest(IDvrManifest importer, boolean validateManifest);
}
