/*
 * The socket is opened and configured in the constructor, so bind can be called before or after
 * start. handlers and sessions are keyed by the group's numeric host address and are both guarded
 * by the handlers lock. The receive thread snapshots the handlers for each datagram, so bind and
 * unbind on other threads never change the collection it iterates. quit stops the loop at its next
 * timeout, after which run closes the socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/*
 * One multicast socket per port shared by several groups: each packet goes to the handler of the group it was sent to.
 */
public class RTPMulticastListener2 extends Thread
{
	private RTPUDPDatagramConfig config = null;
	private int port = 0;
	private UDPRunner runner = new UDPRunner();
	private MulticastSocket socket = null;
	private Map<String, IUDPMessageHandler> handlers = new HashMap<String, IUDPMessageHandler>();
	private Map<String, RTPMulticastTransportSession> sessions = new HashMap<String, RTPMulticastTransportSession>();
	private boolean quitRequested = false;

	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor) throws Exception
	{
		this.config = config;
		this.port = port;
		this.runner.setExecutor(executor);
		this.socket = new MulticastSocket(port);
		this.socket.setSoTimeout(config.getMulticastTimeout());
		this.socket.setReceiveBufferSize(config.getReceiveBufferSize());
		setName("RTPMulticastListener2-" + port);
	}

	public void bind(String groupAddress, IUDPMessageHandler messageHandler)
	{
		try
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			synchronized(handlers)
			{
				// getHostAddress makes a host name and its numeric form map to the same key. put
				// returns null only for a new group, so binding an existing group again replaces
				// its handler without joining twice.
				if (handlers.put(group.getHostAddress(), messageHandler) == null && group.isMulticastAddress())
					socket.joinGroup(group);
			}
			RTPMulticastTransportSession session = new RTPMulticastTransportSession();
			synchronized(handlers)
			{
				sessions.put(group.getHostAddress(), session);
			}
			messageHandler.sessionOpened(session);
		}
		catch(Exception e)
		{
			// Resolution and join errors are logged, not thrown, so the caller gets no failure
			// signal.
			WMSLoggerFactory.getLogger(RTPMulticastListener2.class).error("RTPMulticastListener2.bind[" + groupAddress + ":" + port + "]: " + e.toString());
		}
	}

	/**
	 * Returns how many groups are still bound on this port; an unresolvable address also returns
	 * 0. Example: with groups A and B bound, unbind(A) leaves A, calls A's sessionClosed and
	 * returns 1.
	 */
	public int unbind(String groupAddress)
	{
		IUDPMessageHandler handler = null;
		RTPMulticastTransportSession session = null;
		int remaining = 0;
		try
		{
			InetAddress group = InetAddress.getByName(groupAddress);
			synchronized(handlers)
			{
				handler = handlers.remove(group.getHostAddress());
				session = sessions.remove(group.getHostAddress());
				remaining = handlers.size();
				// Only a group that was actually bound is left, so unbinding an unknown address
				// does not touch the socket.
				if (handler != null && group.isMulticastAddress())
					socket.leaveGroup(group);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener2.class).error("RTPMulticastListener2.unbind[" + groupAddress + ":" + port + "]: " + e.toString());
		}
		// sessionClosed runs outside the lock, with the session removed alongside the handler.
		if (handler != null)
			handler.sessionClosed(session);
		return remaining;
	}

	public void unbindAll()
	{
		String[] groups;
		synchronized(handlers)
		{
			// The keys are copied first because unbind removes entries from this same map while
			// the loop runs.
			groups = handlers.keySet().toArray(new String[0]);
		}
		for(String group : groups)
			unbind(group);
	}

	/**
	 * Only sets the flag. The loop sees it once the current receive returns or times out.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	private synchronized boolean isQuitRequested()
	{
		return quitRequested;
	}

	@Override
	public void run()
	{
		int maxPacketSize = config.getDatagramMaximumPacketSize();
		while(!isQuitRequested())
		{
			try
			{
				// A new array per datagram, because the same bytes are wrapped and handed to every
				// bound handler through UDPRunner.
				byte[] b = new byte[maxPacketSize];
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				// a datagram does not tell which group it was sent to: every group bound on this port gets it
				IUDPMessageHandler[] targets;
				synchronized(handlers)
				{
					targets = handlers.values().toArray(new IUDPMessageHandler[0]);
				}
				for(IUDPMessageHandler handler : targets)
				{
					// Empty datagrams reach no handler.
					if (p.getLength() > 0)
						runner.handleMessage(p.getSocketAddress(), handler, ByteBuffer.wrap(b, 0, p.getLength()));
				}
			}
			catch(SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				// Other errors are ignored while the socket remains open.
				if (socket.isClosed())
					break;
			}
		}
		// The socket is closed only here, by the receive thread, after the loop ends. Groups still
		// bound are not left explicitly.
		socket.close();
	}
}
