/*
 * Builds a MINA datagram connector that runs on the virtual host's transport thread pool executor,
 * and pairs it with an expiring session recycler constructed with 0.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * Holder for the Connector and session recycler for UDP Unicast
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * This recycler is replaced in newInstance. On an instance made any other way, the connector
	 * stays null.
	 */
	private ExpiringSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector instance = new UDPTransportUnicastConnector();
		ThreadPool threadPool = vhost.getTransportThreadPool();
		// Each call creates a new connector, so separate instances never share one.
		instance.connector = new DatagramConnector(threadPool.getExecutor());
		instance.recycler = new ExpiringSessionRecycler(0);		
		return instance;	
	}
	
	public DatagramConnector getConnector()
	{
		return connector;
	}
	
	public ExpiringSessionRecycler getRecycler()
	{
		return recycler;
	}
}
