/*
 * Serialises handler callbacks for one session onto an Executor. addEvent appends to a FIFO list
 * under a lock and submits this Runnable only when no run is already scheduled, and run drains the
 * list until it is empty. Because at most one run is pending or active per session, that session's
 * events reach the handler one at a time in arrival order.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	
	private int protocol = 0;
	
	/**
	 * Protocols 1, 16 and 17 use the queue. The initial value 0 and any other value make callers
	 * dispatch inline.
	 */
	public boolean isThreaded()
	{
		switch(protocol)
		{
			case 1:
			case 16:
			case 17:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isProtocolUnknown()
	{
		return protocol == 0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;	
		this.executor = executor;	
	}
	
	public void addEvent(int type, Object message, IdleStatus status, Throwable t)
	{
		synchronized(lock)
		{
			// coalesce idle events
			boolean add = true;
			// Coalescing only looks at the tail of the queue. For example, [message, idle] plus a
			// new idle stays at two events, while [idle, message] plus an idle becomes three.
			if (type == 5 && events.size() > 0)
			{
				ServerHandlerEvent e = events.getLast();
				if (e.getType() == 5)
					add = false;
			}
			
			if (add)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, t);
				events.add(event);
				
				if (scheduled == false)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				event = events.poll();
				if (event == null)
				{
					// The flag is set and cleared only under the lock. An addEvent that arrives
					// just after the list is found empty therefore sees scheduled as false and
					// submits a fresh run, so no event is stranded.
					scheduled = false;
					return;
				}
			}
			try
			{
				// Types outside 1 to 6 are skipped without a call. A handler call that throws is
				// logged at debug level, and the loop moves on to the next event.
				switch(event.getType())
				{
					case 2:
						handler.sessionOpened(session);
						break;
					case 1:
						handler.sessionCreated(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.getChars(14-19, "")+e.toString());
			}
		}
	}
}
