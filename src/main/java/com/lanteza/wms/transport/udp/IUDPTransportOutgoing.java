package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

/**
 * Opens and closes outgoing UDP connections to an address and port through connectors set up for a
 * vhost.
 */
public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String ipAddress, int portNumber);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
