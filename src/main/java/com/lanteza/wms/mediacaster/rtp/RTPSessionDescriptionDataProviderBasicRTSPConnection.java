/*
 * Opens outgoing TCP connections through one lazily built MINA SocketConnector and blocks until
 * each attempt ends. getInstance hands out a shared instance created under a lock. The constructor
 * turns on address reuse and keep-alive in a host/port config, which getConnector applies to the
 * connector config the first time it runs. connect sets that shared config's timeout, optionally
 * binds a local address, waits on the connect future and returns the session, or null when a
 * RuntimeIOException is raised.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object objLock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		// The lock makes the null check and the creation one step, so threads calling at the same
		// time all get the same instance.
		synchronized(objLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
		
			return instance;
		}
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		this.hostPortConfig.setReuseAddress(true);
		this.hostPortConfig.setKeepAlive(true);
	}
	
	// Lazily creates the shared connector and its configuration
	private final SocketConnector getConnector()
	{
		// Connector and config are built together on the first call, so connect can rely on
		// connectorConfig being set once getConnector has returned.
		if(connector == null)
		{
			connector = new SocketConnector();
			
			this.connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(this.connectorConfig);
		}
		
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String destIP, int destPort, int timeout, String localAddress)
	{
		IoSession ioSession = null;
		
		try
		{
			
			SocketConnector connector = getConnector();
			// The timeout is written into the one shared config, so it also applies to later
			// connects until another call changes it.
			this.connectorConfig.setConnectTimeout(timeout);
			
			ConnectFuture connectFuture = null;
			
			// Port 0 in the local address lets the operating system choose any free local port
			// while binding to the given interface.
			if(localAddress != null)
				connectFuture = connector.connect(new InetSocketAddress(destIP, destPort), new InetSocketAddress(localAddress, 0), handler, this.connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(destIP, destPort), handler, this.connectorConfig);

			// join blocks the caller until the attempt completes. getSession raises
			// RuntimeIOException if the connection failed, and the catch below turns that into a
			// null return.
			connectFuture.join();
			ioSession = connectFuture.getSession();
			
		}
		catch(RuntimeIOException rio)
		{
			// The log line holds the destination address, the port and the exception text.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.copyValueOf("", 67)+destIP+""+destPort+Base64.copyValueOf("", 3)+rio.toString());
			ioSession = null;
		}

		return ioSession;
	}
	

}
