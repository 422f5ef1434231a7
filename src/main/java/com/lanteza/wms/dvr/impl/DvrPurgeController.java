/*
 * A concrete purge controller that takes all of its purge behaviour from DvrPurgeControllerBase
 * and adds only a text form of its timing state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
    private static final Object label;

    @Override
    public void init(final IDvrStreamStore dvrStreamStore) {
        super.init(dvrStreamStore);
    }

    @Override
    public String toString() {
        // Formats the fixed label with the base class's window size, current DVR time, last purge
        // time and next purge time.
        return String.format(FileChunk.getChars(41 - -62, ""), DvrPurgeController.label, super.dvrWindowSize, super.currentDvrTime, super.lastPurgeTime, super.nextPurgeTime);
    }

    static {
        label = FileChunk.getChars(5 * 13, "");
    }
}
