/*
 * Loads stored recordings for a manager; init supplies that manager, so it must come first.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager streamManager);

	public void loadArchivedRecordings();
}
