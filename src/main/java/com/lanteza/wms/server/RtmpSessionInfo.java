/*
 * Per-connection state read and written by the decoder and the handler threads. The protocol code
 * is 0 until the first byte is seen. The message queue, the handler counter, the pending request,
 * the HTTP session set and the RTP channel map are guarded by this object's monitor, while the
 * remaining fields and the leftover list are accessed without locking. Leftover byte runs collect
 * in arrival order until clearLeftover empties the list.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state of one connection that ServerHandler (or an outbound handler) keeps in its IoSession: the protocol found on it,
 * the client it serves, the messages that wait while one is handled, the bytes left over from the last read.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String vhostName = null;
	private HostPort hostPort = null;
	/**
	 * 0 means no byte has been seen yet. RtmpRequestDecoder sets it from the first byte, and then
	 * from each decoded text request.
	 */
	private int protocol = 0;
	private String ipAddress = null;
	/**
	 * -1 until setClientId assigns an id.
	 */
	private int clientId = -1;
	private boolean open = true;
	private boolean closed = false;
	private boolean closeOnIdle = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * A count, not a flag, so each incInHandler needs a matching decInHandler for the value to
	 * return to 0.
	 */
	private int inHandler = 0;
	/**
	 * First in, first out: addMessageQueue appends and getFirstMessageQueue takes from the head.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();
	/**
	 * Unlike the queue, the leftover methods take no lock.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private RtmpRequestMessage pendingRequest = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * A linked set, so a session added twice is kept once and iteration follows the order of first
	 * addition.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new LinkedHashSet<IHTTPStreamerSession>();
	/**
	 * Keyed by interleave channel. Adding a handler for a channel that already has one replaces
	 * the earlier handler.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 0;
	/**
	 * Both last-write values start at -1 until a setter stores one.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	public RtmpSessionInfo(boolean ssl, String vhostName)
	{
		this.ssl = ssl;
		this.vhostName = vhostName;
	}

	public RtmpSessionInfo(boolean ssl, String vhostName, HostPort hostPort)
	{
		this(ssl, vhostName);
		this.hostPort = hostPort;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	public synchronized void incInHandler()
	{
		inHandler++;
	}

	public synchronized void decInHandler()
	{
		inHandler--;
	}

	public synchronized void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public synchronized Object getFirstMessageQueue()
	{
		// On an empty queue removeFirst throws NoSuchElementException. A caller that checks
		// isMessageQueueEmpty separately can lose the race to another thread unless it holds this
		// object's lock across both calls.
		return messageQueue.removeFirst();
	}

	public synchronized boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public List<RtmpLeftover> getLeftovers()
	{
		// Returns the live list, not a copy, so changes made through it show in isLeftover and are
		// undone by clearLeftover.
		return leftovers;
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		// Reading and clearing happen under one lock, so a pending request is handed to exactly
		// one caller.
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// A copy taken under the lock, so the caller can iterate while other threads add sessions.
		return new LinkedHashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		// The channel is boxed as an Integer key. Equal values find the same entry even though
		// each call creates a new Integer object.
		rtpInterleaveHandlers.put(new Integer(channel), handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(new Integer(channel));
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
