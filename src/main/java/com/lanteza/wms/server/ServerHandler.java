/*
 * Handles every MINA session of one host port. sessionCreated attaches an RtmpSessionInfo, and
 * message and idle events both go through handleNext, which runs one event of a session at a time.
 * service picks the adapter by the request's protocol number and writes any non-empty response.
 * The first message of a protocol 1 session opens a client before anything is serviced, and
 * sessionClosed removes the VHost session entry and, by protocol, the client or the RTSP session.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

/**
 * Serves the connections of one HostPort of a VHost: the requests that RtmpRequestDecoder reads go to the adapter of their
 * protocol (RTMP, RTMPT, HTTP, HTTP streaming, RTSP), and the session's idle events drive the output of the RTMP and RTSP
 * sessions. One request of a session is handled at a time (under the session's lock, as Client.doIdle takes it); what
 * comes meanwhile waits in the session's queue.
 */
public class ServerHandler extends IoHandlerAdapter
{
	// the IoSession attribute that holds the RtmpSessionInfo, under the name its readers use
	public static final String SESSIONINFO = Base64.copyValueOf("", 78 - 17);

	/**
	 * Copied into each session info and request this handler builds; session add and remove cast
	 * vhost to VHost, so it must be one.
	 */
	private IVHost vhost = null;
	private HostPort hostPort = null;
	private boolean ssl = false;
	/**
	 * Shared by all sessions: handleMessage adds each request body's unread bytes, and service
	 * adds each written response's content length.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public ServerHandler(IVHost vhost, HostPort hostPort, boolean ssl)
	{
		this.vhost = vhost;
		this.hostPort = hostPort;
		this.ssl = ssl;
	}

	/**
	 * Reads one base-36 digit of a licence key as a table index, moved by offset.
	 */
	public static int dDecode(String value, int offset)
	{
		// Character.digit gives -1 for a character outside base 36, so such input yields offset -
		// 1; 'a' with offset 2 gives 12.
		return Character.digit(value.charAt(0), 36) + offset;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(SESSIONINFO);
	}

	public void sessionCreated(IoSession session)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(ssl, vhost.getName(), hostPort);
		SocketAddress remoteAddress = session.getRemoteAddress();
		if (remoteAddress instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)remoteAddress).getAddress().getHostAddress());
		session.setAttribute(SESSIONINFO, sessionInfo);
		((VHost)vhost).addSession(session);
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		((VHost)vhost).removeSession(session);
		int clientId = sessionInfo.getClientId();
		// Only protocol 1 owns a VHost client, and only once handleMessage has set an id >= 0; the
		// reset to -1 also makes later idle turns return early in handleIdle.
		if (sessionInfo.getProtocol() == 1 && clientId >= 0)
		{
			sessionInfo.setClientId(-1);
			vhost.removeClient(clientId);
		}
		else if (sessionInfo.getProtocol() == 34 || sessionInfo.getProtocol() == 38 || sessionInfo.getProtocol() == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.exceptionCaught: " + cause.toString());
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		handleNext(session, message);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		handleNext(session, null);
	}

	/**
	 * Handles the message (an idle turn when null), then the ones that were queued while it ran.
	 */
	private final void handleNext(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		synchronized(session)
		{
			// A count above 0 means another thread is running the loop below for this session; it
			// will take this message from the queue, and a null one runs as an idle turn.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object nextMessage = message;
		while (true)
		{
			try
			{
				if (nextMessage == null)
					handleIdle(session, sessionInfo);
				else
					handleMessage(session, sessionInfo, (RtmpRequestMessage)nextMessage);
			}
			catch (Exception e)
			{
				// Errors are logged and the loop goes on, so one failing message neither stops the
				// queued ones nor leaves inHandler raised, which would queue every later event
				// forever.
				WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.handleNext: " + e.toString());
			}

			synchronized(session)
			{
				// The count is checked and lowered under the same lock that enqueuing takes, so a
				// message is either picked up here or starts its own loop; none waits with no
				// handler.
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					return;
				}
				nextMessage = sessionInfo.getFirstMessageQueue();
			}
		}
	}

	private final void handleIdle(IoSession session, RtmpSessionInfo sessionInfo)
	{
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isCloseOnIdle())
		{
			session.close();
			return;
		}
		// Idle requests go only to protocols 1, 34, 37, 38 and 39; for others, such as 3 and 32,
		// an idle event does nothing.
		if (protocol != 1 && protocol != 34 && protocol != 37 && protocol != 38 && protocol != 39)
			return;
		if (protocol == 1 && sessionInfo.getClientId() < 0)
			return;

		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), protocol, ssl);
		request.setHostPort(hostPort);
		request.setType(RtmpRequestMessage.REQTYPE_IDLE);
		request.setVHost(vhost);
		request.setClientId(sessionInfo.getClientId());
		// Time since the session's last read, in ms: a read at 10,000 and a clock of 12,500 give
		// 2,500.
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		service(session, sessionInfo, request);
	}

	private final void handleMessage(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		ioPerformanceCounter.incrementMessagesIn(request.getBody().remaining());
		if (request.getProtocol() == 1)
		{
			// No client yet: the first message of a protocol 1 session first runs an open request,
			// whose response carries the new client's id.
			if (sessionInfo.getClientId() < 0)
			{
				// the first data of an RTMP connection: create its client
				RtmpResponseMessage openResponse = new RtmpResponseMessage(vhost.getName());
				RtmpRequestMessage openRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), 1, ssl);
				openRequest.setHostPort(hostPort);
				openRequest.setType(RtmpRequestMessage.REQTYPE_OPEN);
				RTMPRequestAdapter.service(openRequest, openResponse);
				int clientId = openResponse.getClientId();
				Client client = (Client)vhost.getClient(clientId);
				// Without that client the session closes and the triggering message is dropped
				// unserviced.
				if (client == null)
				{
					session.close();
					return;
				}
				sessionInfo.setClientId(clientId);
				client.setIoSession(session);
				IWriteListener.addWriteListener(session, client.getWriteListener());
			}
			request.setClientId(sessionInfo.getClientId());
		}
		service(session, sessionInfo, request);
	}

	/**
	 * Hands the request to the adapter of its protocol and writes the response.
	 */
	private final void service(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		response.setProtocolStr(request.getProtocolStr());
		int protocol = request.getProtocol();
		switch (protocol)
		{
			case 1:
			case 3:
				RTMPRequestAdapter.service(request, response);
				break;
			case 32:
				HTTPRequestAdapter.service(request, response);
				break;
			case 37:
				// An adapter carried by the request replaces the session's saved one; otherwise
				// the saved one serves, and either way it is kept for later requests.
				IHTTPStreamerAdapter adapter = request.getHTTPStreamerAdapter();
				if (adapter == null)
					adapter = sessionInfo.getHTTPStreamerAdapter();
				sessionInfo.setHTTPStreamerAdapter(adapter);
				adapter.service(session, request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
		}

		response.checkContentLength();
		int contentLength = response.getContentLength();
		if (contentLength > 0)
		{
			response.notifyResponseStart();
			// Protocol 1 writes the raw body buffer; other protocols write the response object for
			// the filter chain to encode.
			if (protocol == 1)
				session.write(response.getBody());
			else
				session.write(response);
			response.notifyResponseStop();
			ioPerformanceCounter.incrementMessagesOut(contentLength);
		}

		// Runs once per session, after its first serviced request or idle turn and before any
		// close this response asks for; only protocol 1 passes a client.
		if (!sessionInfo.isDidNotifySessionOpen())
		{
			vhost.notifySessionOpen(session, protocol, protocol == 1 ? vhost.getClient(sessionInfo.getClientId()) : null);
			sessionInfo.setDidNotifySessionOpen(true);
		}

		// Without didClose, immediateIdle queues a null, so the handleNext loop runs an idle turn
		// right after this request.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			session.close();
		}
		else if (response.isImmediateIdle())
			sessionInfo.addMessageQueue(null);
	}
}
