/*
 * Contract for objects that save DVR manifest data: init supplies the application, file system and
 * stream store, after which records are persisted, the main manifest written, and individual
 * manifests purged.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore streamStore);
	
	public void persistManifestRecord(List<DvrManifestEntry> itemsToWriteToManifest);
	
	public void persistMainManifest();
	
	public void purgeIndividualManifests(SortedSet<String> itemsToPurgeFromIndividualManifest);
}
