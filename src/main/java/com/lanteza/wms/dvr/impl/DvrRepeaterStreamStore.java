/*
 * A play-only stream store (canRecord is false) with no local storage of its own. Its storage
 * setup, purge controller creation and artifact removal do nothing, and chunk retrieval returns
 * null. Its manifest is a DvrRepeaterManifest, initialized as soon as it is created.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    public DvrRepeaterStreamStore(final IDvrStreamManager dvrStreamManager, final String streamName)
    {
        super(dvrStreamManager, streamName);
        super.canRecord = false;
        super.canPlay = true;
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * No file system or manifest writer is created for this store.
     */
    @Override
    protected void initializeStorageSystem() {
    }

    /**
     * No purge controller is created, so this store never builds one for itself.
     */
    @Override
    protected void initPurgeController() {
    }

    @Override
    protected DvrChunk retrieveChunkFromDvrStore(final DvrManifestChunkEntry entry) {
        // Always null, because there is no local store to read chunks from.
        return null;
    }

    @Override
    public void createManifest() {
        (super.manifest = new DvrRepeaterManifest(this)).initialize();
    }

    /**
     * Nothing is deleted, since this store writes no artifacts.
     */
    @Override
    protected void removeArtifacts(final Collection<DvrManifestEntry> entries) {
    }

    @Override
    public String toString() {
        return String.format(FileChunk.getChars(288 / 87, ""), Base64.copyValueOf("", 35 * 27), super.streamName, super.properties);
    }
}
