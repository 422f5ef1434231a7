/*
 * Receives one datagram's bytes with the sender address; RTPPort calls it with its own array and
 * offset 0.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress srcAddr, byte[] data, int offset, int length);
}
