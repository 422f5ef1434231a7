/*
 * Keeps up to maxSize chunks of one type, ordered by chunk index, and drops the lowest index to
 * make room for a higher one.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache
{
	private static final Object label = Base64.copyValueOf("", 25 * 51);
	protected int maxSize;
	protected int type;
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();

	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize)
	{
		this.type = type;
		this.maxSize = maxSize;
	}

	public synchronized DvrChunk retrieveRawChunk(int chunkIndex)
	{
		return chunks.get(chunkIndex);
	}

	/**
	 * Example with maxSize 3 holding 4, 5 and 6: adding 7 removes 4 and stores 7; adding 2 is
	 * refused; adding 5 again changes nothing. The duplicate check comes first, so an existing
	 * chunk is never replaced.
	 */
	public synchronized void addToCache(int chunkIndex, DvrChunk chunk)
	{
		if (containsChunk(chunkIndex))
		{
			return;
		}

		if (!shouldAddToCache(chunkIndex))
		{
			return;
		}

		if (isCacheFull())
		{
			removeElementFromCache();
		}
		chunks.put(chunkIndex, chunk);
	}

	protected int removeElementFromCache()
	{
		// firstKey is the lowest index, so the oldest chunk is the one removed.
		Integer key = chunks.firstKey();
		chunks.remove(key);
		return key;
	}

	protected boolean containsChunk(int chunkIndex)
	{
		return chunks.containsKey(chunkIndex);
	}

	protected boolean shouldAddToCache(int chunkIndex)
	{
		if (!isCacheFull())
			return true;

		// when full, only chunks newer than the newest cached one are accepted
		return chunkIndex > chunks.lastKey();
	}

	protected boolean isCacheFull()
	{
		return chunks.size() >= maxSize;
	}
}
