/*
 * Worker thread that calls the vhost's doWatchdog once per interval until halted. Each pass counts
 * a run, runs the watchdog, sleeps, then checks the running flag under the object's lock. Debug
 * logging is off by default.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	/**
	 * Pause between passes in milliseconds, as passed to Thread.sleep.
	 */
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);
		this.vhost = vhost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{		
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 24 - -40));
		// Takes effect only after the current sleep ends, so stopping can lag by up to one
		// interval plus one doWatchdog call.
		running = false;
	}
	
	public long getRunCount() {
		return runCount;
	}
	
	@Override
	public void run()
	{
		if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 55 * 33));

		while(true)
		{
			try
			{			
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 57 * 11) + vhost);

				// Counts every pass started, including those where doWatchdog throws.
				runCount++;

				if (vhost != null)
				{
	                    vhost.doWatchdog();					
				}

				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-43 - 32, "") + interval);

				// sleep is static; calling it through currentThread still pauses the running
				// thread.
				Thread.currentThread().sleep(interval);

				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-31 - -4, "") + running);

				synchronized(this)
				{
					if (running == false)
					{
						if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", -1 - -16));
						return;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, an interrupted sleep included, is dropped and the next pass
				// starts without checking running, so interrupting the thread does not stop it.
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.copyValueOf("", 80 - 14) + e.toString());
			}
		}
	}
	
}
