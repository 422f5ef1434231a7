/*
 * Tracks purge timing for one store: it is set up from the store and fed the current DVR time.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public void init(IDvrStreamStore dvrStreamStore);

	public long getCurrentTime();

	public long getLastPurgeTime();

	public void setCurrentDvrTime(long currentDvrTime);
}
