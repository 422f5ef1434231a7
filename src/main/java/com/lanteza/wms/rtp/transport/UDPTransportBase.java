/*
 * Holds state that UDP transports share: the RTP context, multicast TTL and interface, and a
 * logging prefix. The socket lock and address reservations go through the context. With no
 * context, reservations always succeed and the lock is null, but getExecutor needs a context. The
 * packet-count getters return 0 unless a subclass overrides them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

public class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";
		
	public UDPTransportBase()
	{		
	}
	
	public void copyContext(IUDPTransport uDPTransport)
	{
		// The argument must be a UDPTransportBase subclass, or the cast throws ClassCastException.
		// Fields are copied by reference, so both transports then share one RTPContext.
		this.rtpContext = ((UDPTransportBase)uDPTransport).rtpContext;
		this.timeToLive = ((UDPTransportBase)uDPTransport).timeToLive;
		this.multicastInterfaceAddress = ((UDPTransportBase)uDPTransport).multicastInterfaceAddress;
		this.loggingContextStr = ((UDPTransportBase)uDPTransport).loggingContextStr;
	}

	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int ttl)
	{
		timeToLive = ttl;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	protected Executor getExecutor()
	{
		// Looked up on every call, with no null checks along the chain of calls.
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}
	
	protected Object getSocketLock()
	{
		Object lock = null;
		if (rtpContext!=null)
		{
			lock = rtpContext.getLock();
		}
		return lock;
	}

	/**
	 * Returns true when no context is set, so bind proceeds with no reservation.
	 */
	protected boolean acquireSocketAddress(SocketAddress lSocketAddress)
	{
		boolean result = true;
		if (rtpContext!=null)
		{
			result = rtpContext.acquireSocketAddress(lSocketAddress);
		}
		return result;
	}
	
	/**
	 * The release result is ignored by every caller in this code.
	 */
	protected boolean releaseSocketAddress(SocketAddress lSocketAddress)
	{
		boolean result = true;
		if (rtpContext!=null)
		{
			result = rtpContext.releaseSocketAddress(lSocketAddress);
		}
		return result;
	}
	
    public void setMulticastInterfaceAddress(InetAddress bindAddress)
    {
    	this.multicastInterfaceAddress = bindAddress;
    }
    
    public String getLoggingContextStr()
    {
    	return loggingContextStr;
    }
    
    public void setLoggingContextStr(String loggingContextStr)
    {
    	this.loggingContextStr = loggingContextStr;
    }
	
	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public long getReceivedPacketCount(InetSocketAddress lSocketAddress)
	{
		return 0L;
	}

	public long getSentPacketCount(InetSocketAddress lSocketAddress)
	{
		return 0L;
	}
}
