package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * The default implementation of IDvrStreamVersionHandler.  Does
 * a loose coupling between logic in the stream manager and the 
 * rules regarding stream versioning.
 *
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	private static final Class<DefaultDvrStreamVersionHandler> loggerClass  = DefaultDvrStreamVersionHandler.class;
	
	
	/**
	 * Retrieve the archive strategy for this handler
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param streamBaseName String
	 * 
	 * @return String
	 */
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamBaseName)
	{
		String archiveStrategy = "";
		
		try {
			archiveStrategy = streamManager.getArchiveStrategy();
		} catch(Exception e) {
			archiveStrategy = Base64.copyValueOf("",(int)(73+35));
		}
		
		return archiveStrategy;
	}
	

	/**
	 * Retrieves the first found IDvrStreamStore on the stream
	 * manager that is recordable using the stream manager's
	 * getStreamStores().
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param streamBaseName String
	 * 
	 * @return IDvrStreamStore
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		
		if(FileChunk.getChars((int)29*33,"").equals(archiveStrategy)) {			
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if(streamStores == null || streamStores.isEmpty()) {
				return null;
			}
			
			// prefer default
			Collections.reverse(streamStores);
			
			// return the first store that can be recorded
			for(IDvrStreamStore store: streamStores) {
				if(store.canRecord()) {
					return store;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Retrieves the first IDvrStreamStore on the stream
	 * manager that is playable, starting with the recording
	 * stream store and then the stream manager's getStreamStores().
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param streamBaseName String
	 * 
	 * @return IDvrStreamStore
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName)
	{
		// the live recording stream is the default
		IDvrStreamStore playableStore = streamManager.getRecordingStreamStore();
		if(playableStore != null && playableStore.canPlay())
			return playableStore;

		playableStore = null;
		
		List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
		if(streamStores == null || streamStores.isEmpty()) {
			return playableStore;
		}
		
		// prefer default
		Collections.reverse(streamStores);
		
		for(IDvrStreamStore store: streamStores) {
			if(store.canPlay()) {
				return store;
			}
		}
		
		return null;
	}
	
	
	
	/**
	 * Assumes that the handshake to ensure that a manager can play 
	 * a recorded stream has succeeded and runs logic to determine 
	 * the stream playable state of the archived stream
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param storedStreamName String
	 * @param storeManifest DvrManifestHolder
	 */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String storedStreamName, SortedSet<Integer> versions, DvrManifestHolder storeManifest)
	{
		if(shouldLoadArchivedStream(streamManager, streamBaseName, storedStreamName, versions, storeManifest)) {
			streamManager.loadArchivedStore(storedStreamName, storeManifest);
			return true;
	   	} else {
    		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("",(int)686/144),FileChunk.getChars((int)962/198,""), streamManager.getApplicationInstance().getContextStr(), storedStreamName));
	    }
		
		return false;
	}
	
	
	/**
	 * Determines rules for when to load an archived stream to retrieve 
	 * IDvrStreamStore support for. Eg. for a latest versioned stream only
	 * serve the last versioned stream, disallow serving non-latest versioned
	 * streams.  
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param storedStreamName String
	 * @param storeManifest DvrManifestHolder
	 */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String storedStreamName, SortedSet<Integer> versions, DvrManifestHolder storeManifest)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		
		if(archiveStrategy.equals(FileChunk.getChars((int)539/102,""))) {
			// Only use the last index to create a new store instance 
			int versionedIndex = DvrStreamManagerUtils.parseVersionedStreamForVersion(storedStreamName);
	    	if(versions.last() == versionedIndex) {
				return true;
			}
		} else {
			boolean isArchivedPublished 			= storeManifest.getPropertyBoolean(Base64.copyValueOf("",(int)5+13), false);
			boolean isStreamWithCurrentName 		= storeManifest.getPropertyBoolean(FileChunk.getChars((int)-52-(-56),""), false);
			
			if(isArchivedPublished || isStreamWithCurrentName) {
				return true;
			}
			
		}
		
		return false;
	}
	
	
	@Override
	/**
	 * Determine whether or not an archived stream store should be deleted
	 * 
	 * @param streamManager IDvrStreamManager
	 * @param store IDvrStreamStore
	 */
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore store)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
    	if(archiveStrategy.equals(Base64.copyValueOf("",(int)16+31))) {
    		return true;
    	}
    	
    	return false;
	}
	
}
