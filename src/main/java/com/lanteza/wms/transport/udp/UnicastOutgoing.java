/*
 * Opens outgoing unicast UDP connections and spreads them over a fixed number of datagram
 * connectors, created lazily with the same least-loaded choice as the incoming side. connect
 * builds a config that runs events on the vhost's transport pool and applies optional socket
 * settings. It then starts a connect and wraps the unfinished future in a connection, which it
 * records under lock. disconnect undoes the bookkeeping under lock and closes the session outside
 * it; init must run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Shared by every instance; a connector is refilled first while it has fewer than this many
	 * connections.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public UnicastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Same selection as the incoming side. For example, with MINCONNECTIONS 20 and counts [25,
	 * 21], index 1 is returned; an empty slot is filled with a new connector and used at once.
	 */
	private final int findConnectorIndex()
	{
		int hIndex = 0;
		int hCount = Integer.MAX_VALUE;
		for (int i = 0; i < connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				hIndex = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				hIndex = i;
				break;
			}
			else if (connectorHolders[i].count < hCount)
			{
				hCount = connectorHolders[i].count;
				hIndex = i;
			}
		}

		return hIndex;
	}

	@SuppressWarnings("deprecation")
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String ipAddress, int portNumber)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];

				InetSocketAddress address = null;
				// A null ipAddress targets the wildcard address on portNumber.
				if (ipAddress == null)
					address = new InetSocketAddress(portNumber);
				else
					address = new InetSocketAddress(ipAddress, portNumber);

				DatagramConnectorConfig defaultConfig = new DatagramConnectorConfig();
				defaultConfig.setThreadModel(ThreadModel.MANUAL);
				defaultConfig.getFilterChain().addLast(Base64.copyValueOf("",228), new ExecutorFilter(executor));
				// Sets a zero expiration value on the recycler that MINA keeps for connectionless
				// sessions.
				defaultConfig.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig sessionConfig = defaultConfig.getSessionConfig();
		    	if(config != null && sessionConfig instanceof DatagramSessionConfig)
		    		config.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				// No message handler is given, so the adapter is set up only with the target
				// address.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, address, null);
				// connect does not wait for the future; the connection holds it, and counts rise
				// even before the connect completes.
				ConnectFuture connectFuture = connectorHolder.connector.connect(address, handlerAdapter, defaultConfig);
				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			// Any failure is logged and yields null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.copyValueOf("",4)+e.toString());
			e.printStackTrace();
		}
		return connection;
	}

	@SuppressWarnings("deprecation")
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection cnn = null;
		IoSession session = null;
		try
		{
			synchronized (lock)
			{
				// Only connections recorded here are handled, so a second disconnect does nothing.
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					cnn = (UnicastOutgoingConnection) connection;
					int connectorIndex = cnn.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionCount--;
					session = cnn.connectFuture.getSession();
					connections.remove(cnn);
				}
			}
			if (cnn != null)
			{
				synchronized (cnn)
				{
					// isOpen is cleared even when the future yields no session; only an existing
					// session is closed.
					cnn.isOpen = false;
					if (session != null)
						session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(9,"")+e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
}
