/*
 * Sends through the listener given to init; until init is called with a listener, write drops the
 * data.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public RTPUDPTransportSession()
	{
		
	}
	
	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}
	
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		if(listener != null)
			listener.write(data, offset, length, remoteAddress);
	}	

}
