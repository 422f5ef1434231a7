/*
 * setModule must be called before start, because run pings through the module. doStop clears the
 * volatile flag and interrupts, so a sleeping thread wakes at once and leaves the loop without
 * pinging again.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * Thread that pings the key server through the module every interval (ms) until stopped.
 */
public class VerimatrixPinger extends Thread
{
	private ModuleDRMVerimatrix module = null;
	private int interval = 4000;
	private volatile boolean running = true;

	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public void doStop()
	{
		running = false;
		interrupt();
	}

	public void run()
	{
		while (running)
		{
			module.ping();
			try
			{
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
