/*
 * Binds local UDP addresses either through the shared port manager or through one dedicated
 * transport created on first use, and remembers which path each address took so that unbinding
 * goes back the same way. bind decides the path, records an AddressHolder under the lock, then
 * binds outside the lock. The unbind methods remove holders under the lock and call the matching
 * unbind after releasing it. init must run before bind, because bind always queries the port
 * sharing manager while building its debug message.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * UDP transport that binds each address either through the port sharing manager
 * or through a dedicated unicast or multicast transport.
 */
public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keeps the bound address together with the path it was bound on, so unbind sends it to the
	 * same place it came from.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> holders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager manager, boolean multicast)
	{
		this.portSharingManager = manager;
		this.multicast = multicast;
	}
	
	/**
	 * Builds the dedicated transport on the first call, choosing multicast or unicast from the
	 * flag at that moment and copying this object's context into it. Later calls return the same
	 * instance even if setMulticast has changed the flag since. Java monitors are reentrant, so
	 * callers that already hold the lock can call this.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport transport = null;
		synchronized (lock)
		{
			if (this.transport == null)
			{
				if (multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}
		return transport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localIP, int localPort, String remoteIp, int remotePort, int direction)
	{
		InetSocketAddress sa = null;
		if (localIP == null)
			sa = new InetSocketAddress(localPort);
		else
			sa = new InetSocketAddress(localIP, localPort);

		// only inbound ports that were not auto-assigned go through the port sharing manager
		boolean shared = false;
		// Only direction 1 can be shared. For example, direction 1 on a port that was not
		// auto-assigned gives shared true and goes to the port sharing manager, while any other
		// direction uses the dedicated transport.
		if (direction == 1)
			shared = !portSharingManager.isPortAutoAssigned(localPort);
			
		IUDPTransport transport = null;
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.copyValueOf("", 8 + 5) + getLoggingContextStr() + Base64.copyValueOf("", 50 + 60) + localPort + Base64.copyValueOf("", 376 / 73) + (direction == 1) + FileChunk.getChars(33 * 21, "") + portSharingManager.isPortAutoAssigned(localPort) + FileChunk.getChars(85 - 35, "") + shared);
		
		synchronized (lock)
		{
			if (!shared)
				transport = getOrCreateTransport();
			
			// The holder is stored before the bind is attempted, and a later bind of the same
			// address replaces the earlier entry.
			holders.put(sa, new AddressHolder(sa, shared));			 
		}
		
		Executor executor = this.getExecutor();
		
		boolean bound = false;
		// A null transport means the shared path was chosen. The address is returned only when the
		// chosen path reports success, and null otherwise.
		if (transport != null)
			bound = transport.bind(config, handler, localIP, localPort, remoteIp, remotePort, direction) != null;
		else
			bound = portSharingManager.bind(this, sa, handler, executor, config);

		return bound ? sa : null;
	}
	
	/**
	 * A null holder does nothing. A non-shared holder needs the transport passed in; a shared
	 * holder never uses it.
	 */
	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if (holder != null)
		{
			if (!holder.shared)
				transport.unbind(holder.address);
			else
				portSharingManager.unbind(this, holder.address);
		}		
	}
	
	public void unbind(InetSocketAddress address)
	{
		AddressHolder holder = null;
		IUDPTransport transport = null;
		synchronized (lock)
		{
			// The holder is removed under the lock, so a second unbind of the same address finds
			// nothing and does nothing.
			holder = holders.remove(address);
			if (holder != null)
			{
				if (!holder.shared)
					transport = getOrCreateTransport();
			}
		}
				
		unbind(holder, transport);
	}

	public void unbindAll()
	{
		List<AddressHolder> addresses = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		synchronized (lock)
		{
			// Holders are collected and the map is cleared under the lock, and the unbinds run
			// after the lock is released. The transport is fetched only if some holder is not
			// shared; otherwise it stays null, and only shared holders reach the unbind call.
			for(AddressHolder holder: holders.values())
			{
				if (holder != null)
				{
					if (!holder.shared)
						transport = getOrCreateTransport();
					addresses.add(holder);
				}
			}
			holders.clear();
			
		}
		
		for(AddressHolder holder: addresses)
			unbind(holder, transport);
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Changing the flag after the dedicated transport exists does not replace that transport.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
