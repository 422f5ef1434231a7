/*
 * Wraps a MINA IoSession so RTP code can send datagrams, optionally to an explicit remote address,
 * and adds one to the handler's sent-packet count for each write. init must be called first; until
 * then write sends nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
	}

	public void init(IoSession doSession, RTPUDPHandler uDPHandler)
	{
		this.session = doSession;
		this.udpHandler = uDPHandler;
	}
	
	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		try
		{
			if (session!=null)
			{
				// send to the given remote address when the session supports it
				if(remoteAddress != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(data, offset, length), remoteAddress);
				else
					session.write(ByteBuffer.wrap(data, offset, length));

				// The count rises once MINA's asynchronous write call returns, not once the
				// datagram is sent; if write throws, the count is skipped and the error is logged.
				if(udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.getChars(3,"") + e.toString());
		}		
	}	
}
