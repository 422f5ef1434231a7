/*
 * Binds one UDP listener thread for each local socket address and keeps the listeners in a map
 * keyed by that address. A later bind to the same address replaces the old listener, and unbind
 * stops it. Every listener made by one instance is given the same UDPRunner. That runner is
 * created on the first bind, with the executor taken from the transport thread pool at that
 * moment.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address that bind returns, so unbind must be called with that same object
	 * value.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	/**
	 * The executor is set only when the runner is created, so a later executor from the thread
	 * pool does not reach this runner.
	 */
	private UDPRunner runner = null;
	
	public RTPUDPTransport(){
		
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler udpMsgHandler, String ipAddr, int udpPort, String remoteIpAddr, int remotePort, int direction)
	{
		InetSocketAddress lSocketAddress = null;
		
		try
		{
			Executor executor = getExecutor();

			if(runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
						
			// A null or empty ipAddr, or a match with either of the two fixed strings, binds the
			// wildcard address on udpPort; anything else binds the given host.
			if (ipAddr == null || ipAddr.equals(FileChunk.getChars(4,"")) || ipAddr.equals(FileChunk.getChars(47,"")) || ipAddr.equals(""))
				lSocketAddress = new InetSocketAddress(udpPort);
			else
				lSocketAddress = new InetSocketAddress(ipAddr, udpPort);


			// A listener already on this address is unbound and stopped before its replacement
			// starts, so each key maps to at most one running thread.
			RTPUDPListener listener = listeners.remove(lSocketAddress);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(datagramConfig, lSocketAddress, udpMsgHandler, runner);
			listeners.put(lSocketAddress, listener);
	
			listener.setDaemon(true);
			listener.setName(FileChunk.getChars(123,"") + lSocketAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			// Failures are only logged; the return value is still lSocketAddress, which is null if
			// the failure came before the address was built.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(60,"") + lSocketAddress + FileChunk.getChars(49,"") + e.toString());
		}

		return lSocketAddress;
	}


	
	public void unbind(InetSocketAddress lSocketAddress)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(lSocketAddress);
			if(listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.copyValueOf("",4) + lSocketAddress + FileChunk.getChars(6,"") + e.toString());
		}
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the map, and iterating the
		// live key set while it shrinks would throw ConcurrentModificationException.
		Iterator<SocketAddress> iter = (new ArrayList<SocketAddress>(listeners.keySet())).iterator();
		while(iter.hasNext())
			unbind((InetSocketAddress)iter.next());
	}
}
