/*
 * A DvrManifestBase subclass whose two overrides only delegate to the base class, so adding and
 * purging entries behave exactly as in DvrManifestBase.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;

import java.util.List;

public class DvrInternalManifest extends DvrManifestBase
{
	@Override
	public void addToManifest(List<DvrManifestEntry> additionalDvrManifestEntries)
	{
		super.addToManifest(additionalDvrManifestEntries);
	}
	
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entriesToPurge)
	{
		return super.purgeEntries(entriesToPurge);
	}
}
