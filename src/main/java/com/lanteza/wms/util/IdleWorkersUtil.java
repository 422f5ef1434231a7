/*
 * start builds the workers, copying the poll settings into each, so the setters take effect only
 * for workers made by a later start. Each new client goes to the worker with the fewest clients,
 * and a map remembers which one so unregistering reaches the right worker. Listeners hear about
 * each worker's creation and destruction. halt stops every worker and forgets all registrations.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pool of idle workers of a VHost: each registered client goes to the worker with the fewest clients.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 50;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		// At least one worker is made even if workerCount is zero or negative.
		for (int i = 0; i < Math.max(workerCount, 1); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// Registrations are dropped, so clients must register again after a restart.
		clientWorkers.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Ignored before start, after halt, or when the client is already registered, so a client
		// is never on two workers.
		if (workers.isEmpty() || clientWorkers.containsKey(client))
			return;
		IdleWorkerUtil target = workers.get(0);
		for (IdleWorkerUtil worker : workers)
		{
			// Strict less-than keeps ties on the earliest worker. Example: client counts 2, 1, 1
			// choose the second worker.
			if (worker.getClientCount() < target.getClientCount())
				target = worker;
		}
		target.addClient(client);
		clientWorkers.put(client, target);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
			worker.removeClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}
