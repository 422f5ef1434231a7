package com.lanteza.wms.transport.udp;

/**
 * Common fields of outgoing UDP connections: the owning transport, a multicast flag, and an open
 * flag that starts true.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] data, int offset, int len);
}
