/*
 * Lifecycle hooks for stream stores: creation, init and destroy, plus storage loaded and storage
 * deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void dvrStreamStoreInit(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void dvrStreamStoreDestroy(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore streamStore);

	/**
	 * Gets the file system the store's storage was deleted from and whether the deletion hit an
	 * error.
	 */
	public void dvrStreamStorageDeleted(IDvrStreamManager dvrManager, IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean hadError);
}
