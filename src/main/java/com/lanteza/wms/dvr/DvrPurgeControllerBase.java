/*
 * setCurrentDvrTime is the only trigger for a purge. It records the time and, once the window is
 * set and the time has reached nextPurgeTime, purges. init must run first, since it stores the
 * store and reads the window from the store's manager. Without a manager the window stays 0.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Keeps a DVR store within its window: as the store's DVR time moves on, the entries that end before
 * (current time - window) are purged, at most once per purge interval. A window of 0 keeps everything.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	public static final long PURGE_INTERVAL = 10000;

	protected IDvrStreamStore dvrStreamStore = null;
	protected long dvrWindowSize = 0;
	protected long currentDvrTime = 0;
	protected long lastPurgeTime = 0;
	protected long nextPurgeTime = 0;

	public void init(IDvrStreamStore dvrStreamStore)
	{
		this.dvrStreamStore = dvrStreamStore;
		IDvrStreamManager dvrManager = dvrStreamStore.getDvrManager();
		if (dvrManager != null)
			this.dvrWindowSize = dvrManager.getDvrStorageWindowSeconds() * 1000L;
	}

	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime)
			return;

		// Set before purging, so a failed purge still waits the full interval. For example, with a
		// 60000 ms window, time 100000 purges entries before 40000, and the next check is at
		// 110000.
		nextPurgeTime = currentDvrTime + PURGE_INTERVAL;
		purge(currentDvrTime - dvrWindowSize);
	}

	protected void purge(long purgeBeforeTime)
	{
		// A cut-off at or below zero, as happens while the DVR time is still within the first
		// window, purges nothing.
		if (purgeBeforeTime <= 0)
			return;
		try
		{
			DvrManifestEntryRangeGroup entriesToPurge = dvrStreamStore.getManifest().getEntriesToPurge(purgeBeforeTime);
			if (entriesToPurge != null && !entriesToPurge.isEmpty())
				dvrStreamStore.purgeEntries(entriesToPurge);
			lastPurgeTime = purgeBeforeTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPurgeControllerBase.class).error("DvrPurgeControllerBase.purge: " + dvrStreamStore.getContextStr() + ": " + e.toString());
		}
	}
}
