/*
 * Hooks around changes to a store's chunks: before and after a chunk is added, and before and
 * after a purge of the given entry ranges; only the post-purge hook also gets the purged entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void postChunkAdded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void preChunksPurged(IDvrStreamManager dvrManager, IDvrStreamStore streamStore, DvrManifestEntryRangeGroup entryRanges);

	public void postChunksPurged(IDvrStreamManager dvrManager, IDvrStreamStore streamStore, DvrManifestEntryRangeGroup entryRanges, List<DvrManifestEntry> purgedEntries);
}
