/*
 * run takes a copy of the client list under the object's monitor, so clients can be added or
 * removed while callbacks run. A client that throws is logged and the others still run. Each pass
 * sleeps for whatever is left of pollFreq, but never less than minimumWaitTime.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One idle worker thread: calls onIdle on each of its registered clients every pollFreq milliseconds.
 */
public class IdleWorkerUtil implements Runnable
{
	private int index = 0;
	private int pollFreq = 50;
	private int minimumWaitTime = 5;
	private List<IIdleNotify> clients = new ArrayList<IIdleNotify>();
	private boolean running = false;
	private Thread thread = null;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public synchronized int getClientCount()
	{
		return clients.size();
	}

	public synchronized void addClient(IIdleNotify client)
	{
		clients.add(client);
	}

	public synchronized boolean removeClient(IIdleNotify client)
	{
		return clients.remove(client);
	}

	public void start()
	{
		running = true;
		thread = new Thread(this, "IdleWorker-" + index);
		// A daemon thread, so a running worker does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void halt()
	{
		running = false;
		if (thread != null)
			thread.interrupt();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			List<IIdleNotify> current;
			synchronized (this)
			{
				current = new ArrayList<IIdleNotify>(clients);
			}
			for (IIdleNotify client : current)
			{
				try
				{
					client.onIdle(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error("IdleWorkerUtil.run: " + e.toString());
				}
			}
			// Example: with pollFreq 50, callbacks taking 20 ms sleep 30; callbacks taking 60 ms
			// give max(-10, 5) = 5.
			long wait = Math.max(pollFreq - (System.currentTimeMillis() - start), minimumWaitTime);
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
