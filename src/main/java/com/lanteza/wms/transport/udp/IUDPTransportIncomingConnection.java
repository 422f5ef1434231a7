package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;

/**
 * An incoming UDP endpoint that reports its local socket address.
 */
public interface IUDPTransportIncomingConnection
{
	public InetSocketAddress getAddress();
}
