/*
 * A stream store that can both record and play, and keeps its chunks in a file system under a
 * per-stream container. Storage setup is lazy and happens once: initializeStorageSystem creates
 * the file system and a manifest writer bound to it, and creates the backing storage if it does
 * not exist. Chunks are read back by artifact path, and the manifest is a DvrPersistedManifest
 * that shares the same writer. Purging deletes each chunk's file and then asks the writer to purge
 * the manifests of every container that was touched.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrRecordableStreamStore> loggerClass;
    /**
     * Guards initializeStorageSystem, so repeated calls do not replace fileSystem and
     * manifestWriter.
     */
    protected boolean storageSystemInitialized;
    protected String streamContainer;
    
    public DvrRecordableStreamStore(final IDvrStreamManager dvrStreamManager, final String streamName)
    {
        super(dvrStreamManager, streamName);
        super.canRecord = true;
        super.canPlay = true;
        // This runs in the constructor, so the manager passed to super must already return its
        // application instance at this point.
        this.streamContainer = this.initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
    }
    
    @Override
    public void init() {
        super.init();
    }
    
    @Override
    protected void initializeStorageSystem() {
        if (!this.storageSystemInitialized) {
            final IApplicationInstance appInst = super.dvrManager.getApplicationInstance();
            super.fileSystem = DvrFileSystemFactory.createInstance(appInst, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer);
            // The writer is handed the file system created on the line above, so these two steps
            // must stay in this order.
            super.manifestWriter = DvrManifestWriterFactory.createInstance(appInst, super.manifestPersisterClass, super.fileSystem, this);
            // Creation is attempted only when the storage is missing. A failure is logged, but the
            // flag below is still set, so creation is not retried on later calls.
            if (!super.fileSystem.doesFileSystemExist() && !super.fileSystem.createFileSystem()) {
                final String msg = String.format(FileChunk.getChars(57 - -29, ""), FileChunk.getChars(9 * 9, ""), this.getContextStr(), super.fileSystem);
                WMSLoggerFactory.getLogger(DvrRecordableStreamStore.loggerClass).error(msg);
            }
            this.storageSystemInitialized = true;
        }
    }
    
    @Override
    protected void initPurgeController() {
        // Reflection may yield null when purgeControlClass does not name a valid
        // IDvrPurgeController.
        super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
    }
    
    /**
     * The container path is the application instance's context string, then
     * IDvrFileSystem.separator, then the normalized stream name.
     */
    protected String initStreamContainer(final IApplicationInstance appInst, final String streamName) {
        final String streamBase = normalizeStreamName(streamName);
        return appInst.getContextStr() + IDvrFileSystem.separator + streamBase;
    }
    
    @Override
    protected DvrChunk retrieveChunkFromDvrStore(final DvrManifestChunkEntry entry) {
        final DvrChunk chunk = null;
        final DvrChunkArtifact artifact = entry.getDvrArtifact();
        // The chunk is loaded from the path of the entry's artifact, so the entry must carry an
        // artifact.
        return DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
    }
    
    /**
     * The manifest persists through the manifestWriter set up by initializeStorageSystem, and it
     * is initialized as soon as it is created.
     */
    @Override
    public void createManifest() {
        (super.manifest = new DvrPersistedManifest(this, super.manifestWriter)).initialize();
    }
    
    /**
     * Collects the distinct containers of the chunk entries. A null collection adds nothing, and
     * the TreeSet drops duplicates.
     */
    protected void getUniqueContainerSet(final SortedSet<String> containerSet, final Collection<DvrManifestEntry> entries) {
        if (entries == null) {
            return;
        }
        for (final DvrManifestEntry entry : entries) {
            this.addUniqueContainer(containerSet, entry);
        }
    }
    
    /**
     * Null entries, non-chunk entries and chunk entries without an artifact add nothing to the
     * set.
     */
    protected void addUniqueContainer(final SortedSet<String> containerSet, final DvrManifestEntry entry) {
        if (entry == null) {
            return;
        }
        if (entry instanceof DvrManifestChunkEntry) {
            final DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
            if (artifact != null) {
                containerSet.add(artifact.container);
            }
        }
    }
    
    @Override
    protected void removeArtifacts(final Collection<DvrManifestEntry> entries) {
        // Nothing is done for a null or empty collection, or before the file system exists.
        if (entries == null || entries.isEmpty() || super.fileSystem == null) {
            return;
        }
        final SortedSet<String> containerSet = new TreeSet<String>();
        // Containers are gathered before any deletion, so the writer can purge the manifests of
        // every affected container afterwards.
        this.getUniqueContainerSet(containerSet, entries);
        for (final DvrManifestEntry entry : entries) {
            if (entry != null) {
                if (entry instanceof DvrManifestChunkEntry) {
                    final DvrChunkArtifact artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
                    // Deletes the chunk file by its artifact path. Null entries and non-chunk
                    // entries are skipped.
                    super.fileSystem.delete(artifact.getPath());
                }
            }
        }
        // Called once per removal with all distinct containers; for example, entries in containers
        // A, A and B give the set {A, B}.
        super.manifestWriter.purgeIndividualManifests(containerSet);
    }
    
    @Override
    public String toString() {
        // Formats a fixed label with the stream name and the store properties.
        return String.format(FileChunk.getChars(63 * 63, ""), FileChunk.getChars(120 - 28, ""), super.streamName, super.properties);
    }
    
    static {
        loggerClass = DvrRecordableStreamStore.class;
    }
}
