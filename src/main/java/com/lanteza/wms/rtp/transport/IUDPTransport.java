/*
 * Abstraction over UDP sockets identified by their local InetSocketAddress. bind opens a socket
 * and returns the address that unbind and the packet count getters later take. The setters
 * configure the transport's RTP context, multicast TTL, multicast interface and logging context.
 */
package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort, String remoteAddress, int remotePort, int mode);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void copyContext(IUDPTransport transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int ttl);
	public void setMulticastInterfaceAddress(InetAddress address);
	public void setLoggingContextStr(String loggingContextStr);
	public long getReceivedPacketCount(InetSocketAddress socketAddress);
	public long getSentPacketCount(InetSocketAddress socketAddress);
}
