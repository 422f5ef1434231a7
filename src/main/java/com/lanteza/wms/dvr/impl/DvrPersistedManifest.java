/*
 * Adds persistence to the base manifest through an optional IDvrManifestPersister, always after
 * the base class has updated its state. Initialize, refresh and purge rewrite the main manifest,
 * while added entries are appended to per-chunk-group manifest files. With a null persister, only
 * the base behavior runs.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest extends DvrManifestBase {
	protected IDvrManifestPersister manifestWriter;

	public DvrPersistedManifest(DvrStreamStoreBase store, IDvrManifestPersister manifestWriter) {
		super(store);
		this.manifestWriter = manifestWriter;
	}

	@Override
	public void initialize()
	{
		super.initialize();
		if (manifestWriter != null)
			manifestWriter.persistMainManifest();
	}

	@Override
	public void refreshManifest()
	{
		super.refreshManifest();
		if (manifestWriter != null)
			manifestWriter.persistMainManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> list)
	{
		// Added entries go to their chunk-group files, and the main manifest is left unchanged.
		super.addToManifest(list);
		if (manifestWriter != null)
			manifestWriter.persistManifestRecord(list);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRanges)
	{
		// Purged entries remain in the chunk-group files; only the main manifest is rewritten.
		List<DvrManifestEntry> removed = super.purgeEntries(purgeRanges);
		
		if (manifestWriter != null)
			manifestWriter.persistMainManifest();
			
		return removed;
	}
}
