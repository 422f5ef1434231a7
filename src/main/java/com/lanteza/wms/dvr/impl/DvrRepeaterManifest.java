/*
 * A manifest for repeater stream stores. Each override forwards straight to DvrManifestBase, so
 * its behaviour is exactly the base manifest's.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase
{
    public DvrRepeaterManifest(final DvrStreamStoreBase store) {
        super(store);
    }
    
    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void refreshManifest() {
        super.refreshManifest();
    }
    
    @Override
    public void addToManifest(final List<DvrManifestEntry> entries) {
        super.addToManifest(entries);
    }
    
    @Override
    public List<DvrManifestEntry> purgeEntries(final DvrManifestEntryRangeGroup entriesRange) {
        return super.purgeEntries(entriesRange);
    }
}
