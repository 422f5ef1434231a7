/*
 * Runs tasks for one vhost on a fixed number of threads. init must come before execute,
 * getExecutor or terminate, which otherwise find executor null. Threads take the pool name and a
 * counter starting at 1, so a pool named rtmp gives rtmp-1, rtmp-2 and so on.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool whose threads are VHostWorkerThreads, as the code that runs on it casts Thread.currentThread() to that type.
 */
public class ThreadPool
{
	private IVHost vhost = null;
	private String name = null;
	private ExecutorService executor = null;

	public ThreadPool(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public void init(int poolSize)
	{
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				VHostWorkerThread thread = new VHostWorkerThread(runnable, vhost);
				thread.setName(name + "-" + count.incrementAndGet());
				// Daemon threads do not keep the JVM running, and terminate's shutdown lets queued
				// tasks finish while refusing new ones.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void terminate()
	{
		executor.shutdown();
	}
}
