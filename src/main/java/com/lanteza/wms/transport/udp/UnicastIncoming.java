/*
 * Binds incoming unicast UDP listeners and spreads them over a fixed number of datagram acceptors,
 * which are created lazily. bind picks an acceptor, builds a config that runs events on the
 * vhost's transport pool, and applies optional socket settings. It then binds the address with a
 * handler adapter around the caller's handler, retrying on the wildcard address if that fails. The
 * connection list and the per-acceptor counts are kept under lock; unbind reverses them and then
 * releases the socket outside that lock. init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Shared by every instance; an acceptor is refilled first while it holds fewer than this many
	 * connections.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder [] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	/**
	 * Always equal to the size of connections; read under lock.
	 */
	private long connectionCount = 0;
	
	public UnicastIncoming()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder [connectorCount];
		this.vhost = vhost;		
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Returns the first empty slot, creating its acceptor, or the first acceptor below
	 * MINCONNECTIONS; otherwise it returns the least-loaded one. With MINCONNECTIONS 20 and counts
	 * [20, 25, empty], slot 2 gets a new acceptor; with [30, 22] index 1 is chosen.
	 */
	private final int findConnectorIndex()
	{
		int hIndex = 0;
		int hCount = Integer.MAX_VALUE;
		for(int i=0; i<connectorHolders.length; i++)
		{
			if(connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				hIndex = i;
				break;
			}
			else if(connectorHolders[i].count < MINCONNECTIONS)
			{
				hIndex = i;
				break;
			}
			else if(connectorHolders[i].count < hCount)
			{
				hCount = connectorHolders[i].count;
				hIndex = i;
			}
		}
		
		return hIndex;
	}
		

	@SuppressWarnings("deprecation")
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String ipAddress, int portNumber)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];
				
				InetSocketAddress socketAddress = null;
				// A null ipAddress binds the wildcard address on portNumber.
				if (ipAddress == null)
					socketAddress = new InetSocketAddress(portNumber);
				else
					socketAddress = new InetSocketAddress(ipAddress, portNumber);			
				
		         	DatagramAcceptorConfig defaultConfig = new DatagramAcceptorConfig();
		    	// MANUAL stops MINA from adding an executor of its own; the ExecutorFilter added
		    	// next runs events on the vhost pool.
		    	defaultConfig.setThreadModel(ThreadModel.MANUAL);
				defaultConfig.getFilterChain().addLast(Base64.copyValueOf("",17), new ExecutorFilter(executor));
		    	IoSessionConfig sessionConfig = defaultConfig.getSessionConfig();
		    	// With no config, or a non-datagram session config, the default socket settings
		    	// stay.
		    	if(config != null && sessionConfig instanceof DatagramSessionConfig)
		    		config.configureSessionConfig((DatagramSessionConfig) sessionConfig);
		            
		    	RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
				boolean isBound = true;
				String bindError = FileChunk.getChars(4,"");
		    		
		    	try
		    	{
		    		connectorHolder.acceptor.bind(socketAddress, handlerAdapter, defaultConfig);
		    	}
		    	catch (Exception err)
		    	{
		    		isBound = false;
		    		bindError = err.toString();
		    	}
				// Retries once on the wildcard address with the same port, using a new adapter
				// that carries that address. getAddress is null only for an unresolved host name,
				// and that case skips the retry.
				if(!isBound && socketAddress.getAddress() != null)
				{
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
		    		try
		    		{
		    			connectorHolder.acceptor.bind(socketAddress, handlerAdapter, defaultConfig);
		    			isBound = true;
		    		}
		    		catch (Exception err)
		    		{
		    			bindError = err.toString();
		    		}
				}
				
				if (isBound)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(4,"")+socketAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(7,"")+socketAddress.toString()+Base64.copyValueOf("",665)+bindError);
					// Returns before any count or list changes, so a failed bind leaves no trace.
					return null;
				}			
				
				
				// The stored connector index lets unbind decrement the right holder.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			// Any other failure is logged and yields null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("",-3)+e.toString());
			e.printStackTrace();	
		}
		return connection;
	}
	@SuppressWarnings("deprecation")
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection cnn = null;
		try
		{
			synchronized(lock)
			{
				if(connection instanceof UnicastIncomingConnection &&
						connections.contains(connection))
				{
					cnn = (UnicastIncomingConnection)connection;
					int connectorIndex = cnn.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					connections.remove(cnn);
				}
			}
			
			if (cnn != null)
			{
				synchronized (cnn)
				{
					cnn.handlerAdapter.unbind();
					cnn.acceptor.unbind(cnn.getAddress());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("",2565)+e.toString());
			e.printStackTrace();	
		}
	}
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

	/**
	 * count is changed only under the outer lock.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
}
