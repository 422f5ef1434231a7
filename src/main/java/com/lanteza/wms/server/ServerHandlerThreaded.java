/*
 * Routes network session events from the MINA I/O layer to a ServerHandler. Each event is either
 * delivered directly on the calling thread or put on a per-session ServerHandlerThreadedSession
 * queue that the shared Executor drains. sessionCreated builds that queue object and stores it as
 * a session attribute. The later callbacks fetch it and ask isThreaded, which depends on the
 * protocol copied in from an RtmpSessionInfo attribute on each received message. Created and
 * opened events always go straight to the handler.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
	public static final String MESSAGEQUEUE = "";
	
	private ServerHandler handler = null;
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		this.handler = handler;	
		this.executor = executor;	
	}
	
	/**
	 * Reads the per-session queue object from the session's attributes, so sessionCreated must
	 * already have run for this session.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
		return (ServerHandlerThreadedSession)session.getAttribute(FileChunk.getChars(1625/245, MESSAGEQUEUE));
	}
	
	/**
	 * Only tSession is used here. The type codes match the switch in
	 * ServerHandlerThreadedSession.run: 3 is closed, 4 is message, 5 is idle and 6 is exception.
	 */
	private final void queueEvent(ServerHandlerThreadedSession tSession, IoSession session, int type, Object message, IdleStatus status, Throwable t)
	{
		tSession.addEvent(type, message, status, t);
	}
	
	public void sessionCreated(IoSession session)
	{
		ServerHandlerThreadedSession tSession = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(Base64.copyValueOf("",62+43), tSession);
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession tSession = getThreadedSession(session);
		if (tSession.isThreaded())
			queueEvent(tSession, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}

	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession tSession = getThreadedSession(session);
		
		// The protocol is refreshed before the threaded check, so the message that first carries a
		// known protocol is already routed by it. Until an info attribute supplies one, the
		// protocol stays 0 and every event runs inline on the I/O thread.
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("",22+70));
		if (info != null)
			tSession.setProtocol(info.getProtocol());

		if (tSession.isThreaded())
			queueEvent(tSession, session, 4, message, null, null);
		else
			handler.messageReceived(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession tSession = getThreadedSession(session);
		if (tSession.isThreaded())
			queueEvent(tSession, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}

	public void exceptionCaught(IoSession session, Throwable t)
	{
		ServerHandlerThreadedSession tSession = getThreadedSession(session);
		if (tSession.isThreaded())
			queueEvent(tSession, session, 6, null, null, t);
		else
			handler.exceptionCaught(session, t);
	}
	
	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
