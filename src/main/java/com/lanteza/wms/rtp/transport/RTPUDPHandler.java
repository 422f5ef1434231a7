/*
 * Connects MINA session events to an IUDPMessageHandler. It keeps the current session, the open
 * flag, the handler reference and the list of live sessions under one lock. sessionOpened wraps
 * the MINA session in an RTPUDPTransportMinaSession, stores the wrapper on the session and gives
 * it to the handler. messageReceived forwards each datagram with the sender address. unbind
 * detaches the handler, and a session created after close is handed to the context's transport
 * manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public final static String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Counts only packets passed to a handler, so packets arriving after unbind are not counted.
	 */
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Cleared by sessionClosed and unbind; once false, a new session is never made the current
	 * one.
	 */
	private boolean open = true;
    private RTPContext context = null;
	/**
	 * Every created session is added, even one created after close, and removed in sessionClosed;
	 * getActiveSessions hands out a copy.
	 */
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		this.context = context;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 464 / 118) + messageHandler);
	}

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}	
	/**
	 * The sent counter moves only through this method, which this class never calls itself.
	 */
	public long incSentPacketCount()
	{
		return sentPacketCounter.incrementAndGet();
	}	
	public IoSession getSession()
	{
		synchronized(lock)
		{
			return session;
		}
	}
	
	public void sessionCreated(IoSession session)
	{
		// The open flag decides only the current-session slot; the session joins activeSessions
		// either way.
		boolean isClosed = false;
		synchronized(lock)
		{
			if (open)
				this.session = session;
			else
				isClosed = true;
			
			activeSessions.add(session);
		}
		
		// sessions created after the handler was closed are killed right away
		if (isClosed && context != null)
			context.getUDPTransportManager().killSession(session);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 102 / 33));
	}
    
    public void sessionOpened(IoSession session)
    {
		IUDPMessageHandler h = null;
		// The handler is read under the lock and used outside it, so an unbind during this call
		// does not stop a notification already under way.
		synchronized(lock)
		{
			h = this.messageHandler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(50 - -19, "") + h);
		
		// With the handler already detached, no wrapper is made and the handler never sees this
		// session.
		if (h != null)
		{
			RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
			transportSession.init(session, this);
			session.setAttribute(FileChunk.getChars(17 * 11, ""), transportSession);
			h.sessionOpened(transportSession);
		}
    }

    public void sessionClosed(IoSession session) throws Exception
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 19 * 47));

		IUDPMessageHandler h = null;
		synchronized(lock)
		{
			h = this.messageHandler;
			
			// Closing any one session marks the whole handler closed and empties the
			// current-session slot, even when a different session was current.
			this.open = false;
			this.session = null;
			activeSessions.remove(session);
		}
		
		if (h != null)
		{
			// The handler is notified only when a wrapper attribute is found on the session.
			RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.getChars(1072 / 195, ""));
			if (transportSession != null)
				h.sessionClosed(transportSession);
		}
    }

    
    public List<IoSession> getActiveSessions()
	{
    	List<IoSession> list = new ArrayList<IoSession>();
    	synchronized(lock)
    	{
    		list.addAll(activeSessions);
    	}
    	return list;
	}

	/**
	 * After this call, messages and session events are no longer forwarded; it returns the session
	 * that was current, or null.
	 */
	public IoSession unbind()
    {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.copyValueOf("", 504 / 100));
    	IoSession s = null;
    	synchronized(lock)
    	{
    		s = this.session;
	        this.messageHandler = null;
	        this.open = false;
	        this.session = null;
    	}
		return s;
    }

    public void messageReceived(IoSession session, Object message)
    {
		IUDPMessageHandler h = null;
		
		synchronized(lock)
		{
			h = this.messageHandler;
		}

		if (h != null)
		{
			SocketAddress addr = null;
			// Only a BroadcastIoSession yields a remote address here; for any other session type
			// the handler gets null.
			if (session instanceof BroadcastIoSession)
				addr = ((BroadcastIoSession)session).getRemoteAddress();
			h.handleMessage(addr, message);
			
			// log only the first received packet
			if (receivedPacketCounter.incrementAndGet() == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.copyValueOf("", 51 * 57) + localAddress + FileChunk.getChars(31 * 17, "") + (addr==null?Base64.copyValueOf("", 111 + 106):addr.toString()));
		}
    }

	public void exceptionCaught(IoSession session, Throwable cause)
    {
		// Exceptions are only logged, at debug level, and the session is left open.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.copyValueOf("", 77 - 55) + cause.toString() + FileChunk.getChars(11 * 9, "") + (cause.getCause() != null ? cause.getCause().toString() : FileChunk.getChars(363 / 101, "")));
    }
}
