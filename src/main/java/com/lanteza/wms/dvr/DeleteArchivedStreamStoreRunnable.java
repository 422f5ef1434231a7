/*
 * Deletes a stream store's file system on whichever thread runs this, logs the outcome, and then
 * always hands the result to the stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	private IDvrStreamManager streamManager;
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run() {
		
		// This stays false when deleteFileSystem throws, so an exception is reported the same way
		// as a failed delete.
		boolean deleteSuccess = false;
		
		try {
			deleteSuccess = fileSystem.deleteFileSystem();
		} catch (Exception e2) {
			
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars((int)1441/221,""),Base64.copyValueOf("",(int)969/238), streamManager.getContextStr(), fileSystem.getBasePath(), e2.getMessage()), e2);
			e2.printStackTrace();
		}
		
		// After an exception, both the error log and this warning are written.
		if(deleteSuccess) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars((int)64+29,""),FileChunk.getChars((int)53+15,""), streamManager.getContextStr(), fileSystem.getBasePath()));
		} else {
			// The notification that follows is reached in every case, and the store is passed back
			// unchanged along with the success flag.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-57+21,""),Base64.copyValueOf("",(int)21*43), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// Move on to remaining steps that depend on delete success
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleteSuccess);
	}
	
}
