/*
 * Runs Runnables on a fixed thread pool that init creates, or on the caller's own thread when
 * there is no pool; terminate shuts the pool down and returns to running requests inline.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IOScheduler
{
	private ExecutorService executor = null;

	public void init(int poolSize)
	{
		if (poolSize > 0)
			executor = Executors.newFixedThreadPool(poolSize);
	}

	public void executeRaw(Runnable request)
	{
		// A pool size of zero or less, or a call after terminate, leaves executor null, so the
		// request runs before this call returns.
		if (executor != null)
			executor.execute(request);
		else
			request.run();
	}

	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}
}
