/*
 * Binds and unbinds incoming UDP endpoints with message handlers, across a number of connectors
 * set up for a vhost, and counts the live connections.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String ipAddress, int portNumber);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
