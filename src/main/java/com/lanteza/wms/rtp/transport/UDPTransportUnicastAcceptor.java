/*
 * Builds a MINA datagram acceptor that runs on the virtual host's transport thread pool executor,
 * and pairs it with an expiring session recycler constructed with 0.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * Holder for the Acceptor and session recycler for UDP Unicast
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * This recycler is replaced in newInstance. On an instance made any other way, the acceptor
	 * stays null.
	 */
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor instance = new UDPTransportUnicastAcceptor();
		ThreadPool threadPool = vhost.getTransportThreadPool();
		
		// Each call creates a new acceptor, so separate instances never share one.
		instance.acceptor = new DatagramAcceptor(threadPool.getExecutor());
		instance.recycler = new ExpiringSessionRecycler(0);
		
		return instance;
	}
	
	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}
	
	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
