/*
 * Hands out MINA unicast acceptors and connectors in round-robin order, creating each one on first
 * use until the pool reaches its processor count. It also holds sessions queued by killSession
 * until doIdle closes them. init must set the vhost before the first acceptor or connector is
 * created, because newInstance is given that vhost.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
    private int unicastIncomingProcessorCount = 2;
    private int unicastOutgoingProcessorCount = 4;
    private int multicastIncomingProcessorCount = 1;
    private int multicastOutgoingProcessorCount = 1;
    
    /**
     * Guards both pools and both indices together.
     */
    private Object lock = new Object();
    private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
    private int acceptorIndex = 0;
    private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
    private int connectorIndex = 0;
    
    /**
     * Sessions waiting for doIdle to close them; guarded by the list's own monitor.
     */
    private List<IoSession> sessions = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void killSession(IoSession ioSession)
	{
		synchronized(sessions)
		{
			sessions.add(ioSession);
		}
	}
	
	public void doIdle()
	{
		// The pending list is copied and cleared under the lock, and closing happens outside it,
		// so a slow close never blocks killSession.
		List<IoSession> closeList = new ArrayList<IoSession>();
		synchronized(sessions)
		{
			closeList.addAll(sessions);
			sessions.clear();
		}
		
		for(IoSession ioSession : closeList)
		{
			try
			{
				// A failure to close one session is ignored, and the remaining sessions are still
				// closed.
				ioSession.close();
			}
			catch(Exception e)
			{
				// errors while closing are ignored
			}
		}
		
		closeList.clear();
	}

	public UDPTransportUnicastAcceptor getNextAcceptor()
	{	
		UDPTransportUnicastAcceptor acceptor = null;
		
		synchronized (lock)
		{
			// An index equal to the pool size means that slot has not been filled yet. With a
			// count of 2, the first two calls create acceptors 0 and 1, and the third call wraps
			// to 0 and reuses it.
			if(acceptorIndex >= acceptors.size())
				acceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));				
			
			acceptor = acceptors.get(acceptorIndex);			
			// The count must be positive; zero makes this modulo throw ArithmeticException.
			// Lowering it after the pool has grown keeps higher entries in the list but never
			// hands them out again.
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		
		synchronized (lock)
		{		
			if(connectorIndex >= connectors.size())
				connectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			
			connector = connectors.get(connectorIndex);
			// Same rotation as getNextAcceptor, but over the outgoing count, which defaults to 4.
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		// Takes effect the next time the index wraps; entries already created are kept.
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer result = new StringBuffer();
		result.append(FileChunk.getChars(4,""));
		result.append(FileChunk.getChars(899,"") + unicastIncomingProcessorCount + "");
		result.append(FileChunk.getChars(4,"") + unicastOutgoingProcessorCount + "");
		result.append(Base64.copyValueOf("",611) + multicastIncomingProcessorCount + "");
		result.append(Base64.copyValueOf("",67) + multicastOutgoingProcessorCount + "");
		result.append("");
    	
    	return result.toString();
	}	
}
