/*
 * Shares one RTPMulticastListener2 thread per local port among every bind on that port. Each bind
 * adds its host address to the port's listener, and only the first bind on a port starts the
 * thread. The map from port to listener is guarded by synchronizing on the map itself. unbind
 * drops one host address, and removes the listener when that listener reports 0. unbindAll empties
 * the map and then shuts each listener down.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String localAddress, int localPort, String multicastAddress, int multicastPort, int mode)
	{
        InetSocketAddress sockAddr = null;
		try
		{
			Executor e = getExecutor();
	        // Only the local address and port decide the result; multicastAddress, multicastPort
	        // and mode do not change it.
	        if (localAddress == null)
	        	sockAddr = new InetSocketAddress(localPort);
	        else
	        	sockAddr = new InetSocketAddress(localAddress, localPort);
	        
	        String sockAddrStr = sockAddr.getAddress().getHostAddress();
	        Integer port = new Integer(localPort);
	        MulticastListener listener;
	        // True only for a newly created listener, so each thread is started once, and it is
	        // started outside the lock.
	        boolean doStart = false;
	        synchronized(listeners)
	        {
	        	listener = listeners.get(port);
		        if (listener == null)
		        {
		        	listener = new MulticastListener(sockAddr, new RTPMulticastListener2(config, localPort, e));
		        	listeners.put(port, listener);
		        	doStart = true;
		        }
	        	// This runs for existing listeners too; two binds on port 5004 with different
	        	// hosts share one listener that holds both host strings.
	        	listener.listener.bind(sockAddrStr, messageHandler);
	        }
	        
	        if (doStart)
	        {
		        listener.listener.setDaemon(true);
		        listener.listener.start();
	        }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(9 * 39, "") + e.toString());
            e.printStackTrace();
		}
		
		return sockAddr;
	}

	
	public void unbindAll()
	{
		try
		{
			// Entries are copied and the map cleared under the lock, then each listener is unbound
			// and quit outside it, so shutdown does not hold the lock.
			List<MulticastListener> list = new ArrayList<MulticastListener>();
	        synchronized(listeners)
	        {
	        	list.addAll(listeners.values());
	        	listeners.clear();
	        }
	        
	        for(MulticastListener mlist : list)
	        {
				mlist.listener.unbindAll();
				mlist.listener.quit();
			}		
        }
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.copyValueOf("", 1214 / 217) + e.toString());
            e.printStackTrace();
		}
		
	}
	
	public void unbind(InetSocketAddress sockAddr)
	{
		try
		{
	        // The lookup uses the port alone; the host string then picks which binding to drop
	        // from the shared listener.
	        int localPort = sockAddr.getPort();
	        Integer port = new Integer(localPort);
			MulticastListener listener;
	        synchronized(listeners)
	        {
				listener = listeners.get(port);
				if (listener != null)
				{
		    		// A return of 0 quits the listener and frees its port entry; any other value
		    		// leaves it in the map and running.
		    		if (listener.listener.unbind(sockAddr.getAddress().getHostAddress()) == 0)
		    		{
						listener.listener.quit();
		    			listeners.remove(port);
		    		}
				}
	        }
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(116 + 84, "") + e.toString());
            e.printStackTrace();
		}
	}
	
	
    class MulticastListener
	{
    	public InetSocketAddress socketAddress = null;
    	public RTPMulticastListener2 listener = null;

    	public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
    	{
    		this.socketAddress = socketAddress;
    		this.listener = listener;
    	}
	}
}
