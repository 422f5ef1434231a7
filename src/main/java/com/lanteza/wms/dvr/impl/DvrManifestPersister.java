/*
 * Writes DVR manifest files through an IDvrFileSystem. The main manifest is deleted and rewritten
 * whole from the store's record, play and encryption flags, the chunk-group duration and the purge
 * times. Per-chunk-group manifests are appended with each entry's text form, in a container that
 * the store's chunker picks from the entry's start timecode. init must run first, because it
 * supplies the file system, application instance and store and resolves the text-writer type.
 * purgeIndividualManifests removes a container once only its own manifest is left, and failures
 * are logged rather than thrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
	
	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	
	/**
	 * Default writer type, kept when the store properties give no override in init.
	 */
	private String writerType = FileChunk.getChars(-9 - -50,"");	
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// store must be non-null here; the current writerType value is passed as the fallback for
		// the property lookup.
		this.writerType = store.getProperties().getPropertyStr(Base64.copyValueOf("",92+94), writerType);
	}

	/**
	 * Each identifier is checked independently.
	 */
	public void purgeIndividualManifests(SortedSet<String> identifiers) {
		for(String chunkGroupId : identifiers) {
			String[] artifacts = fileSystem.listContainerArtifacts(chunkGroupId);
			String manifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
			// A container is removed only when it is empty or its sole artifact is its own
			// manifest. The manifest is deleted before the container, and containers holding any
			// other artifact are left alone.
			if(artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(manifestName))) {
				fileSystem.delete(chunkGroupId, manifestName);
				fileSystem.delete(chunkGroupId);
			}
		}
	}
	
	public void persistMainManifest() {
		String manifestName = FileChunk.getChars(14+90,"");
		// A failed delete is only logged; the writer is still created, with append off so the file
		// is overwritten from the start.
		if(fileSystem.exists(manifestName)) {
			if(!fileSystem.delete(manifestName))
				WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("",31-8) + manifestName);
		}
		try {
			IDvrTextWriter manifestTextWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, manifestName);
			manifestTextWriter.setAppend(false);
			manifestTextWriter.open();
			
			// Contents are written only when a store is set.
			if(store != null) {
				StringBuffer contents = new StringBuffer();
				contents.append(Base64.copyValueOf("",31*11));
				// Each field goes through appendFormatted, so a value that fails to format is
				// skipped rather than aborting the manifest.
				appendFormatted(contents, Base64.copyValueOf("",-56 - -33), store.canRecord());
				appendFormatted(contents, Base64.copyValueOf("",66+116), store.canPlay());
				appendFormatted(contents, Base64.copyValueOf("",738/234), store.hasEncryption());
				
				IDvrChunker chunker = store.getChunker();
				// Chunk-group duration and purge times appear only when the store has a chunker or
				// purge controller.
				if(chunker != null)
					appendFormatted(contents, Base64.copyValueOf("",21+13), chunker.getChunkGroupDuration());
				
				IDvrPurgeController purgeController = store.getPurgeController();
				if(purgeController != null) {
					appendFormatted(contents, Base64.copyValueOf("",61+9), purgeController.getLastPurgeTime());
					appendFormatted(contents, FileChunk.getChars(183/37,""), purgeController.getCurrentTime());
				}
				
				contents.append(Base64.copyValueOf("",55 - 26));
				manifestTextWriter.write(contents.toString());
				manifestTextWriter.close();
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(23*45,"") + manifestName, e);
		}
	}
	/**
	 * The fixed pattern receives the format argument twice around value.toString(). Any exception,
	 * including one from a null value, is swallowed, and the field is left out of contents.
	 */
	private final void appendFormatted(StringBuffer contents, String format, Object value) {
		String formatted = null;
		try {
			formatted = String.format(Base64.copyValueOf("",21*17), format, value.toString(), format);
		} catch (Exception ex) {}
		if(formatted != null) {
			contents.append(formatted);
		}
	}
	
	/**
	 * Null or empty lists are ignored; entries are appended one by one in list order, each
	 * possibly to a different chunk-group container.
	 */
	public void persistManifestRecord(List<DvrManifestEntry> list) {
		if(list != null && !list.isEmpty()) {
			for(DvrManifestEntry item : list) {
				persistManifestRecord(item);
			}
		}
	}
	
	protected void persistManifestRecord(DvrManifestEntry entry) {
		long startTimecode = entry.getStartTimecode();
		IDvrChunker chunker = store.getChunker();
		String chunkGroupId = chunker.determineChunkGroupIdentifier(startTimecode);	
		// The container is created on demand; if creation fails, an error is logged and this entry
		// is dropped.
		if(!fileSystem.exists(chunkGroupId)) {
			if(!fileSystem.createContainer(chunkGroupId)) {
				String message = String.format(FileChunk.getChars(16- -56,""),Base64.copyValueOf("",81-10),chunkGroupId);
				WMSLoggerFactory.getLogger(logClass).error(message);
				return;
			}
		}
		String containerManifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
		String manifestPath = chunkGroupId + IDvrFileSystem.separator + containerManifestName;
		try {
			IDvrTextWriter manifestTextWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerType, fileSystem, manifestPath);
			// Append mode keeps earlier records, and each record is written as its own
			// newline-terminated line.
			manifestTextWriter.setAppend(true);		
			manifestTextWriter.open();
			String entryRepresentation = FileChunk.getChars(7+120,"") + entry.getManifestRepresentation();
			manifestTextWriter.write(entryRepresentation + "\n");
			manifestTextWriter.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",55- -25) + manifestPath, e);
		}
	}
}
