/*
 * Owns the DVR stores of one stream within an application instance. It hands out the default,
 * recording, highest-versioned or named store, exposes the storage settings (directory,
 * file-system class, window, minimum chunks, archive strategy, version handler), and relays
 * manifest additions, purges, time resets and storage deletions by stream name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import java.util.List;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

public interface IDvrStreamManager
{
	public IDvrStreamStore getDefaultStreamingStore();

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public IDvrStreamStore getStreamStore(String streamName);

	public void resetStream();

	/**
	 * Reports a time reset with min and max bounds for both start and end.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long startMin, long startMax, long endMin, long endMax);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore loadedStreamStore, IDvrFileSystem bgFileSystem, boolean hadError);

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	public String getEncryptionRepeaterSharedSecret();

	public void initialManifest(String streamName, IDvrManifest manifest);

	/**
	 * Returns nothing, so repeater items can only reach the caller through the list it passes in;
	 * the same holds for getRepeaterItemsDvr.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> currentRepeaterHolders);

	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> currentRepeaterHolders, long lastReadRepeaterSequenceValue);

	public String getContextStr();

	public void touch(long now);

	public String getStreamBaseName();

	public String getArchiveStrategy();

	public IDvrStreamStore getRecordingStreamStore();

	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);

	public IDvrStreamVersionHandler getStreamVersionHandler();
}
