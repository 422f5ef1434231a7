/*
 * Sends chunk cache reads and writes to one per-type cache, chosen by the index entry's type. init
 * creates caches only for types 8 and 9; chunks of any other type are never stored and never
 * found. typeCaches starts empty, so init must run before use or every call misses.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	private static final Object label = FileChunk.getChars(-34 - 41, "");
	Map<Integer, DvrDefaultSingleTypeMemoryCache> typeCaches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	/**
	 * Chunks kept per type, 10 unless init reads another value.
	 */
	protected int size = 10;

	public DvrDefaultChunkMemoryCache()
	{
	}

	public void init(IDvrStreamStore dvrStreamStore)
	{
		// Capacity comes from a store property and falls back to the current size; both type
		// caches get the same limit.
		this.size = dvrStreamStore.getProperties().getPropertyInt(Base64.copyValueOf("", 9 * 19), this.size);

		typeCaches.put(8, new DvrDefaultSingleTypeMemoryCache(8, size));
		typeCaches.put(9, new DvrDefaultSingleTypeMemoryCache(9, size));
	}

	@Override
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry indexEntry)
	{
		DvrChunk chunk = null;
		int type = indexEntry.getType();
		DvrDefaultSingleTypeMemoryCache singleCache = typeCaches.get(type);
		if (singleCache != null)
		{
			// A type with no cache returns null, the same as a cache miss.
			chunk = singleCache.retrieveRawChunk(indexEntry.getIndex());
		}

		return chunk;
	}

	@Override
	public void addToCache(DvrManifestChunkEntry indexEntry, DvrChunk chunk)
	{
		int type = indexEntry.getType();
		DvrDefaultSingleTypeMemoryCache singleCache = typeCaches.get(type);
		if (singleCache != null)
		{
			singleCache.addToCache(indexEntry.getIndex(), chunk);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", -27 - -33), label, size);
	}

}
