/*
 * Describes one listening endpoint of a vhost: where to bind, how many processors, whether it is
 * suspended, its socket options, optional TLS settings, and the HTTP streamer adapter IDs and HTTP
 * providers attached to it. getAddressStr alone turns the configured ip address or domain name
 * into a bind address. getSocketAddress and toString(true) both go through it, so an unset or "*"
 * address means all interfaces in both. The socket options object is created with the host port
 * and never replaced.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.http.IHTTPProvider;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HostPort
{
	private String ipAddress = null;
	private String domainName = null;
	private int port = 0;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private int processorCount = 1;
	private boolean suspended = false;
	private HostPortConfig configuration = new HostPortConfig();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	/**
	 * Returns the address to bind: the ip address, else the domain name, else null for all interfaces (a "*" ip address too)
	 */
	public String getAddressStr()
	{
		// The ip address wins over the domain name when both are set.
		String address = ipAddress != null ? ipAddress : domainName;
		if (address != null && address.equals("*"))
			address = null;
		return address;
	}

	public InetSocketAddress getSocketAddress()
	{
		String address = getAddressStr();
		// With a host name the constructor resolves it now; without one the socket binds the
		// wildcard address.
		return address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		httpStreamerAdapterIDs.add(httpStreamerAdapterID);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	/**
	 * Returns the port, after the bind address when withAddress is set ("*" for all interfaces).
	 */
	public String toString(boolean withAddress)
	{
		if (!withAddress)
			return String.valueOf(port);
		String address = getAddressStr();
		return (address == null ? "*" : address) + ":" + port;
	}
}
