/*
 * getKey answers from the cache under this object's lock; on a miss it fetches on the caller's
 * thread, outside the lock. preFetchKey hands the same fetch to the thread pool, and the pending
 * set keeps a name from being prefetched twice at once. init must run before any fetch, since
 * fetchKey reads the server address, port, timeout and secure flag from the module. After
 * deactivate, fetched keys are still returned but are never cached.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the keys fetched from the key server by resource, session and position. A key not in the cache is
 * fetched when asked for; prefetched keys are fetched on the thread pool. Keys not asked for within the trim
 * timeout (ms) are dropped by trim().
 */
public class VerimatrixPreFetchRunner
{
	class CacheEntry
	{
		VerimatrixResource resource = null;
		long lastAccess = 0;
	}

	private ThreadPool threadPool = null;
	private ModuleDRMVerimatrix module = null;
	private int trimTimeout = 0;
	private boolean active = true;
	private Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	private Set<String> pending = new HashSet<String>();

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public synchronized void deactivate()
	{
		active = false;
		cache.clear();
	}

	private static String cacheKey(long resourceId, long position, String sessionId)
	{
		// For example, resource 12, session s1 and position 3 give "12/s1/3".
		return resourceId + "/" + sessionId + "/" + position;
	}

	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		String name = cacheKey(resourceId, position, sessionId);
		synchronized (this)
		{
			CacheEntry entry = cache.get(name);
			if (entry != null)
			{
				entry.lastAccess = System.currentTimeMillis();
				return entry.resource;
			}
		}
		// Two callers that miss the same key at once both fetch it, and the later put replaces the
		// earlier entry.
		return fetchKey(name, resourceId, position, sessionId);
	}

	public void preFetchKey(final long resourceId, final long position, final String sessionId)
	{
		final String name = cacheKey(resourceId, position, sessionId);
		synchronized (this)
		{
			// Returns early when inactive, already cached or already pending. pending.add returns
			// false for a name already in the set, so the check and the claim happen in one step
			// under the lock.
			if (!active || cache.containsKey(name) || !pending.add(name))
				return;
		}
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					fetchKey(name, resourceId, position, sessionId);
				}
				finally
				{
					// Done in finally, so a fetch that fails or throws does not block later
					// prefetches of that name.
					synchronized (VerimatrixPreFetchRunner.this)
					{
						pending.remove(name);
					}
				}
			}
		});
	}

	private VerimatrixResource fetchKey(String name, long resourceId, long position, String sessionId)
	{
		VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.requestTimeout, module.serverSecure, resourceId, sessionId, position);
		// A failed request returns null and caches nothing, so the next getKey for that name asks
		// the server again.
		if (response.code < 200 || response.code >= 300)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).warn("VerimatrixPreFetchRunner.fetchKey: key request failed: " + name + " code: " + response.code);
			return null;
		}

		VerimatrixResource resource = new VerimatrixResource();
		resource.resourceId = resourceId;
		resource.keyPath = response.locationBase;
		resource.keyUrl = response.location;
		resource.keyBytes = response.key;

		CacheEntry entry = new CacheEntry();
		entry.resource = resource;
		entry.lastAccess = System.currentTimeMillis();
		synchronized (this)
		{
			// Checked again under the lock, so a fetch that finishes after deactivate does not
			// refill the cleared cache.
			if (active)
				cache.put(name, entry);
		}
		return resource;
	}

	public synchronized void trim()
	{
		if (trimTimeout <= 0)
			return;
		long now = System.currentTimeMillis();
		Iterator<CacheEntry> iter = cache.values().iterator();
		while (iter.hasNext())
		{
			// Only entries strictly older than the timeout go. With a 60000 ms timeout, an entry
			// last read 60000 ms ago stays and one read 60001 ms ago is dropped.
			if (now - iter.next().lastAccess > trimTimeout)
				iter.remove();
		}
	}
}
