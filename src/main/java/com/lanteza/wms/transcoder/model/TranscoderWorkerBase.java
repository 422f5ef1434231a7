/*
 * init takes the session, its native session and native object from the LiveStreamTranscoder once,
 * so it must run before runIfNeeded uses liveStreamTranscoder. runIfNeeded sets isRunning under
 * the worker's lock before handing the worker to the pool, so callers racing to start it queue it
 * only once. deactivate clears active and reports whether a run is still in progress. Subclasses
 * supply isWorkWaiting and the run body.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the transcoder's workers. A worker runs on the VHost's handler thread pool while work waits for it,
 * a limited number of items a run, and queues itself again when work is left.
 */
public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0L;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	/**
	 * The per-run item limit that the class comment mentions.
	 */
	protected int maxCycleCount = 20;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Queues the worker on the thread pool if it isn't running and work waits for it.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		// Called outside the lock so the pool call does not block other threads checking or
		// deactivating the worker.
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	/**
	 * Stops the worker taking more work.
	 * @return true if it is still running
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			// A true result tells the caller a run is still under way even though no new work will
			// be taken.
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}
}
