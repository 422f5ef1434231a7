/*
 * In-memory cache of DVR chunks keyed by manifest entry, bound to a store by init.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore dvrStreamStore);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry indexEntry);

	public void addToCache(DvrManifestChunkEntry indexEntry, DvrChunk chunk);
}
