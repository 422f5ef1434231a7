/*
 * Thread that calls doWatchdog on the server and then sleeps interval milliseconds, repeating
 * until halt is called. It writes log lines only when debug is true.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.copyValueOf("",56+73));
		this.server = server;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",105-102));
		// running is written and read only inside blocks synchronized on this object, so the loop
		// sees the change. The loop stops only after its current sleep ends, up to one interval
		// plus one doWatchdog pass later.
		running = false;
	}
	
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",79+48));
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",89-26)+server);
				if (server != null)
					((Server)server).doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(21-4, "")+interval);
				// An interrupt only ends this sleep early. The catch skips the running check and
				// the loop calls doWatchdog again, so interrupting the thread does not stop it.
				Thread.sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",122-62)+running);
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(-36-40, "")+e.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("",1644/249));
	}
}
