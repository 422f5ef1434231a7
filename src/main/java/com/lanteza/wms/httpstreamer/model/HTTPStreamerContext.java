/*
 * Owns the HTTP streaming state of one virtual host: a session registry made in the constructor, a
 * daemon timer that init starts to check session timeouts every SWEEP_INTERVAL, and a cache of
 * per-stream keys. init and shutdown are synchronized on the object and guard the single timer.
 * getEncKey locks only the key map, so key lookups don't wait while the timer starts or stops.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP streaming state of one virtual host: its sessions, swept for timeouts once a second, and the
 * encryption keys made for its live streams.
 */
public class HTTPStreamerContext
{
	/**
	 * Milliseconds between timeout sweeps; also the delay before the first sweep.
	 */
	public static final long SWEEP_INTERVAL = 1000;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer sweepTimer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public synchronized void init()
	{
		// A second init while the timer runs does nothing, so only one sweep timer exists; after
		// shutdown, init may start a new one.
		if (sweepTimer != null)
			return;
		// The true flag makes the timer thread a daemon, so the timer alone doesn't keep the JVM
		// running.
		sweepTimer = new Timer("HTTPStreamerContext-sweep", true);
		sweepTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// An exception that escapes a TimerTask cancels the whole java.util.Timer, so it
				// is caught and logged here to keep later sweeps running.
				try
				{
					sessions.checkTimeout(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTPStreamerContext.sweep: " + e.toString());
				}
			}
		}, SWEEP_INTERVAL, SWEEP_INTERVAL);
	}

	public synchronized void shutdown()
	{
		if (sweepTimer != null)
			sweepTimer.cancel();
		sweepTimer = null;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * The AES-128 key of a live stream: made on first use and kept for the life of the virtual host.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// The key joins the context and the stream name with a slash, so the same stream name
		// under two application contexts gets two separate keys.
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				// 16 random bytes from SecureRandom make the 128-bit key; holding the map lock
				// keeps two simultaneous first requests from making two different keys.
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
