package com.lanteza.wms.transport.udp;

/**
 * An outgoing UDP connection that sends len bytes of data starting at offset.
 */
public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int len);
}
