/*
 * Lets several shared transports receive from one bound UDP socket per local address. bind looks
 * up or creates a SharedPort under lock. The first binder opens a real transport, multicast or
 * unicast, with that SharedPort as its message handler, and later binders only add their handler.
 * Each received message goes to every registered handler through that handler's own runner and
 * executor. unbind removes the handler, closes the real transport once no handler is left, and
 * calls sessionClosed after the lock is released; init must run before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;

public class UDPPortSharingManager
{
	/**
	 * Set by init; until then isPortAutoAssigned throws a NullPointerException.
	 */
	private UDPPortManager portManager = null;
	/**
	 * Keyed by the full socket address, so the same port on two host addresses gives two entries;
	 * read and changed only while holding lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	/**
	 * Each call returns a fresh shared transport tied to this manager; no socket is opened until
	 * it binds.
	 */
	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	/**
	 * Only the first binder for an address can fail, and only that binder's config is used to open
	 * the socket. The entry is put into the map only after the real transport bound, so a failed
	 * attempt leaves nothing behind and the next caller tries again. sessionOpened runs after the
	 * lock is released.
	 */
	public boolean bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		synchronized (lock)
		{
			sharedPort = sharedPorts.get(socketAddress);
			if (sharedPort == null)
			{
				sharedPort = new SharedPort();
				try
				{
					// first handler, so open port with first message handler
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();

					// The real transport takes its context from the first binder only.
					sharedPort.transport.copyContext(transport);
					// Passing the SharedPort as handler routes every received datagram to
					// SharedPort.handleMessage; a null result is treated as a failed bind.
					if (sharedPort.transport.bind(config, sharedPort, socketAddress.getHostName(), socketAddress.getPort(), null, -1, 1) == null)
						return false;

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.getChars(4,"")+transport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.copyValueOf("",-49)+socketAddress.toString()+Base64.copyValueOf("",3)+e.toString());
					return false;
				}

				sharedPorts.put(socketAddress, sharedPort);
			}
			sharedPort.addHandler(transport, messageHandler, executor);
		}
		messageHandler.sessionOpened(sharedPort);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.copyValueOf("",81)+transport.getLoggingContextStr()+""+(sharedPort!=null)+FileChunk.getChars(3,"")+socketAddress.toString());
		return true;
	}

	/**
	 * An unknown address does nothing but log. An unregistered transport gets no sessionClosed,
	 * but the port still closes if it is already empty.
	 */
	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		SharedPort sharedPort = null;
		SharedHandler sharedHandler = null;
		synchronized (lock)
		{
			sharedPort = sharedPorts.get(socketAddress);			
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(transport);	
				if(sharedPort.isEmpty())
				{
					// The entry is removed before the transport unbinds, so even a failing unbind
					// leaves no stale entry, and a later bind opens a new socket.
					sharedPorts.remove(socketAddress);
					try
					{
						sharedPort.transport.unbind(socketAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.getChars(56,"")+transport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.copyValueOf("",513)+socketAddress.toString()+FileChunk.getChars(45,"")+e.toString());
					}
				}
			}
		}
		if (sharedHandler != null)
		{
			// Called outside the lock with the same SharedPort that was passed to sessionOpened.
			sharedHandler.messageHandler.sessionClosed(sharedPort);
		}
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.getChars(2907,"")+transport.getLoggingContextStr()+""+(sharedPort!=null)+Base64.copyValueOf("",2623)+socketAddress.toString());
	}

	
	
	/**
	 * Serves as the real transport's message handler and as the session object handed to every
	 * handler; write here sends nothing.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
			/**
			 * Copy-on-write snapshot: handleMessage reads it without handlersLock, while add and
			 * remove rebuild it under that lock.
			 */
			private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
			private Object handlersLock = new Object();
	
			@Override
			public void sessionOpened(IUDPTransportSession s)
			{
				// not used
			}
			
			@Override
			public void sessionClosed(IUDPTransportSession s)
			{
				// not used
			}
	
			@Override
			public void write(byte[] buff, int offset, int length, SocketAddress address)
			{
				// not used
			}
	
			public void handleMessage(SocketAddress address, Object message)
			{
				if (message instanceof ByteBuffer)
				{
					// the received buffer is released when this call returns, before the runners hand it on: they get a copy
					ByteBuffer received = ((ByteBuffer)message).duplicate();
					// Reading through the duplicate leaves the original buffer's position
					// unchanged. For example, 1200 remaining bytes become one 1200-byte array, and
					// every handler receives that same wrapped copy.
					byte[] data = new byte[received.remaining()];
					received.get(data);
					message = ByteBuffer.wrap(data);
				}
				// A handler added or removed during the loop takes effect from the next message.
				SharedHandler[] sharedHandlers = handlerArray.get();
				if (sharedHandlers != null)
				{
					for (int i = 0; i < sharedHandlers.length; i++)
					{
						// Each handler is run through the runner set up with its own executor.
						sharedHandlers[i].runner.handleMessage(address, sharedHandlers[i].messageHandler, message);
					}
				}
			}
			
			/**
			 * Called only while handlersLock is held, so the snapshot matches the map.
			 */
			private final void refreshHandlerArray()
			{
				SharedHandler[] sharedHandlers = handlersByTransport.values().toArray(new SharedHandler[0]);
				handlerArray.set(sharedHandlers);
			}
	
			/**
			 * put replaces any entry for the same transport, so binding a transport twice keeps
			 * only the newest handler and runner.
			 */
			public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
			{
				synchronized (handlersLock)
				{
					handlersByTransport.put(transport, new SharedHandler(transport, handler, executor));
					refreshHandlerArray();
				}
			}
	
			public boolean isEmpty()
			{
				synchronized (handlersLock)
				{
					return handlersByTransport.isEmpty();
				}
			}
			
			public SharedHandler removeHandler(UDPTransportShared transport)
			{
				SharedHandler sharedHandler = null;
				synchronized (handlersLock)
				{
					sharedHandler = handlersByTransport.remove(transport);
					refreshHandlerArray();
				}
				return sharedHandler;
			}
		}

	/**
	 * Pairs one transport's handler with a runner bound to that handler's executor.
	 */
	class SharedHandler
	{
		UDPTransportShared transportShared = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
	
		public SharedHandler(UDPTransportShared transportShared, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.transportShared = transportShared;
			this.messageHandler = messageHandler;
			runner.setExecutor(executor);
		}
	}
	
}
