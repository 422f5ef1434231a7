/*
 * Starts one RTPMulticastListener thread per requested endpoint and keeps it in a map keyed by
 * that endpoint's socket address. Mode 1 uses the local address and port; any other mode uses the
 * multicast address and port. bind builds the key, configures and starts the thread, and returns
 * the key. unbind, unbindAll and the packet-count getters find listeners by that same key.
 * Exceptions in bind and unbind are logged and swallowed, so bind can return an address whose
 * listener never ran.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keys are the addresses returned by bind, so callers must pass an equal InetSocketAddress
	 * (same host and port) to reach a listener.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localAddress, int localPort, String multicastAddress, int multicastPort, int mode)
	{
        InetSocketAddress sockAddr = null;
		try
		{
			String address = null;
			int port = 0;

	        if (mode == 1)
	        {
	        	address = localAddress;
	        	port = localPort;        	
		        if (localAddress == null)
		        	sockAddr = new InetSocketAddress(localPort);
		        else
		        	sockAddr = new InetSocketAddress(localAddress, localPort);
	        }
	        else
	        {
	        	address = multicastAddress;
	        	port = multicastPort;
	        	
		        if (multicastAddress == null)
		        	sockAddr = new InetSocketAddress(multicastPort);
		        else
		        	sockAddr = new InetSocketAddress(multicastAddress, multicastPort);
	        }
	        
	        RTPMulticastListener listener = new RTPMulticastListener();
	        Executor e = getExecutor();
	        listener.setLoggingContextStr(this.loggingContextStr);
	        listener.bind(config, e, messageHandler, address, port, mode);
	        // The entry is stored before the TTL, interface and thread start are applied, so a
	        // failure in those later steps still leaves it in the map.
	        listeners.put(sockAddr, new MulticastListener(sockAddr, listener));

	        listener.setTimeToLive(this.timeToLive);
	        listener.setInterfaceAddress(this.multicastInterfaceAddress);
	        
	        // As a daemon, this thread does not keep the JVM alive on its own.
	        listener.setDaemon(true);
	        listener.setPriority(Thread.MAX_PRIORITY);
	        listener.start();
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.copyValueOf("", 15 - -45) + e.toString());
            e.printStackTrace();
		}
		
		// Null only when building the InetSocketAddress itself threw, for example on a port
		// outside 0 to 65535.
		return sockAddr;
	}

	
	public void unbindAll()
	{
		try
		{
			// Every listener is unbound before the map is cleared; if one unbind throws, the loop
			// stops and all entries stay in the map.
			for(InetSocketAddress sockAddr : listeners.keySet())
			{
				MulticastListener listener = listeners.get(sockAddr);
				if (listener != null)
				{
					listener.listener.unbind();
				}
			}
			listeners.clear();
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.copyValueOf("", 98 + 1) + e.toString());
            e.printStackTrace();
		}
		
	}
	
	public void unbind(InetSocketAddress sockAddr)
	{
		try
		{
			// remove hands back the entry, so a second unbind of the same address finds nothing
			// and does nothing.
			MulticastListener listener = listeners.remove(sockAddr);
			if (listener != null)
			{
				listener.listener.unbind();
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.copyValueOf("", -56 - -40) + e.toString());
            e.printStackTrace();
		}
	}
	
    @Override
    public long getReceivedPacketCount(InetSocketAddress sockAddr)
	{
		// An address with no listener reports 0 instead of failing.
		long receivedPacketCount = 0;
		MulticastListener listener = listeners.get(sockAddr);
		if (listener != null)
			receivedPacketCount = listener.listener.getReceivedPacketCount();
		
		return receivedPacketCount;
	}
	
    @Override
    public long getSentPacketCount(InetSocketAddress sockAddr)
	{
		long sentPacketCount = 0;
		MulticastListener listener = listeners.get(sockAddr);
		if (listener != null)
			sentPacketCount = listener.listener.getSentPacketCount();
		
		return sentPacketCount;
	}

    /**
     * Pairs the key address with its listener thread; only the listener field is read in this
     * class.
     */
    class MulticastListener
	{
    	public InetSocketAddress socketAddress = null;
    	public RTPMulticastListener listener = null;

    	public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
    	{
    		this.socketAddress = socketAddress;
    		this.listener = listener;
    	}
	}
}
