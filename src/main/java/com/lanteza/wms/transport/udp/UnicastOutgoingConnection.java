/*
 * Sends UDP payloads to one peer through a MINA datagram connector, and marks itself as not
 * multicast. It keeps the connector, its handler, an index and the pending connect future.
 * sendMessage later gets the session from that future, so the future must be set before any data
 * can go out.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	public int connectorIndex = -1;

    public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler protocolAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = protocolAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}
	
	public void setHandlerAdapter(RTPUDPHandler protocolAdapter)
	{
		this.handlerAdapter = protocolAdapter;
	}
	
	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}
	
	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	/**
	 * Synchronized so that concurrent senders do not interleave the session lookup and the write
	 * on this connection. Data is dropped without notice when the connection is closed, no future
	 * is set, or the session is absent or disconnected. The write future is not awaited, so
	 * returning only means the write was handed to MINA. Any exception is logged and not rethrown.
	 */
	@Override
	public synchronized void sendMessage(byte[] data, int offset, int len) 
	{
    	try
    	{
    		if (isOpen && connectFuture != null)
    		{
    			IoSession s = connectFuture.getSession();
    			if (s != null && s.isConnected())
    				s.write(ByteBuffer.wrap(data, offset, len));
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(FileChunk.getChars(301 / 49, "")+e.toString());
			e.printStackTrace();
    	}		
    }	
    
}
