/*
 * Holds the TCP socket options of one host port and applies them to MINA acceptor and connector
 * configurations. Both configure methods go through configureSession, so accepted and outgoing
 * sockets get the same session options. Only the backlog is for acceptors and only the connect
 * timeout for connectors. Numeric options left at -1 are skipped and keep the library's setting,
 * except soLinger, which is always passed.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class HostPortConfig
{
	private int acceptorBackLog = -1;
	private boolean reuseAddress = true;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	private boolean keepAlive = true;
	private boolean oobInline = false;
	private int soLinger = -1;
	private boolean tcpNoDelay = true;
	private int connectionTimeout = -1;

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	private void configureSession(SocketSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		// Buffer sizes apply only when positive, so 0 is skipped as well.
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		// Traffic class 0 is a usable value, hence >= 0 here where the others use > 0.
		if (trafficClass >= 0)
			sessionConfig.setTrafficClass(trafficClass);
		sessionConfig.setKeepAlive(keepAlive);
		sessionConfig.setOobInline(oobInline);
		sessionConfig.setSoLinger(soLinger);
		sessionConfig.setTcpNoDelay(tcpNoDelay);
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		acceptorConfig.setReuseAddress(reuseAddress);
		if (acceptorBackLog > 0)
			acceptorConfig.setBacklog(acceptorBackLog);
		configureSession(acceptorConfig.getSessionConfig());
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		if (connectionTimeout > 0)
			connectorConfig.setConnectTimeout(connectionTimeout / 1000);
		configureSession(connectorConfig.getSessionConfig());
	}
}
