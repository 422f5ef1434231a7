/*
 * Delivers queued UDP messages to their handlers one at a time, in arrival order. handleMessage
 * submits this runner to the executor only when no run is pending, so at most one thread drains
 * the queue at a time. setExecutor must be called before the first message.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	/**
	 * Guarded by this; true from submission until run sees an empty queue.
	 */
	private boolean scheduled = false;
	private List<UDPMessage> messages = new ArrayList<UDPMessage>();
	private Executor executor = null;

	public long incPacketCount()
	{
		this.packetCount++;
		return packetCount;
	}

	public synchronized void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		messages.add(new UDPMessage(socketAddr, handler, message));
		if(!scheduled)
		{
			scheduled = true;
			executor.execute(this);
		}
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		// drain the queue; clear the scheduled flag once it is empty
		while(true)
		{
			int sz;
			UDPMessage msg = null;
			synchronized(this)
			{
				// scheduled is cleared inside the same lock that sees the empty queue, so a
				// message added at that moment either gets drained here or triggers a new
				// submission.
				sz = messages.size();
				if(sz <= 0)
				{
					scheduled = false;
					return;
				}

				msg = messages.remove(0);
			}

			try
			{
				// A handler exception is printed and the loop continues, so one failing message
				// does not block those behind it.
				if(msg != null)
					msg.handler.handleMessage(msg.socketAddr, msg.message);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;

		public UDPMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.message = message;
		}
	}
}
