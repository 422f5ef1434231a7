/*
 * Write-back handle passed to IUDPMessageHandler.sessionOpened, used to send a datagram to a
 * remote address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress);
}
