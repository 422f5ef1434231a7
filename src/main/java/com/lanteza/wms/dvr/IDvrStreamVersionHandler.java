/*
 * Decides how a manager treats versions of a stored stream: which existing store to record into or
 * play, the archive strategy, and, for each archived store, whether to load, handle or delete it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store);

	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamBaseName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName);

	/**
	 * Gets the stored name, the sorted set of all versions found for the base name, and that
	 * store's manifest.
	 */
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String storedStreamName, SortedSet<Integer> versions, DvrManifestHolder storeManifest);

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String storedStreamName, SortedSet<Integer> versions, DvrManifestHolder storeManifest);
}
