/*
 * Checks DvrChannelManifest on chunk entries one second apart. It tests playlists taken by time,
 * the reload of onMetadata entries through serialize and deserialize, and which entries purge
 * removes.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class DvrChannelManifestTest
{
	@Test
	public void playlistByTimeHidesTheNewestEntries()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(9, true, 10, 2);
		for (int i = 0; i < 5; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(9, i, i * 1000L, (i + 1) * 1000L, null));
		// Five chunks span 0 to 5000 ms, but the playlist at time 0 holds only 3 of them.
		assertEquals(3, manifest.getPlaylistEntriesAtTime(0).size());
		// The third entry starts at 2000, so entries come back in start order from 0.
		assertEquals(2000, manifest.getPlaylistEntries(0, 5000).get(2).getStartTimecode());
		// Over 0 to 2000 only the chunks starting at 0 and 1000 are counted.
		assertEquals(2, manifest.getNumberPlaylistEntries(0, 2000));
	}

	@Test
	public void onMetadataEntriesWithoutDataReload()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(0, false, 10, 0);
		manifest.addToManifest(new DvrManifestOnMetadataEntry(0, 0, null, new byte[0]));
		manifest.addToManifest(new DvrManifestOnMetadataEntry(1, 1000, null, new byte[] {2, 0, 1}));
		DvrChannelManifest reloaded = new DvrChannelManifest(0, false, 10, 0);
		// After serialize(false) and a reload into a fresh manifest, both entries are back,
		// including the one with empty data at index 0.
		reloaded.deserialize(manifest.serialize(false));
		assertEquals(2, reloaded.getAllEntries().size());
		assertTrue(reloaded.getAllEntries().get(0) instanceof DvrManifestOnMetadataEntry);
	}

	@Test
	public void purgeKeepsTheRetainedEntriesBeforeThePlaylistStart()
	{
		DvrChannelManifest manifest = new DvrChannelManifest(9, false, 2, 0);
		for (int i = 5; i < 12; i++)
			manifest.addToManifest(new DvrManifestChunkEntry(9, i, i * 1000L, (i + 1) * 1000L, null));
		// Entries have indexes 5 to 11; purge(6) removes nothing and purge(7) removes only index
		// 5, so one entry below the value passed is kept.
		assertTrue(manifest.purge(6).isEmpty());
		assertEquals(7, manifest.getAllEntries().size());
		assertEquals(1, manifest.purge(7).size());
		assertEquals(6, manifest.getAllEntries().get(0).getIndex());
	}
}
