/*
 * Runs one UDP socket on its own thread, either receiving on a multicast group or sending. bind
 * only records settings, because the socket is created inside run; setTimeToLive and
 * setInterfaceAddress therefore take effect only if called before start. run opens the socket,
 * hands a session to the message handler, and then loops, passing each datagram to UDPRunner. The
 * loop ends when unbind sets quitRequested or closes the socket, and run then reports
 * sessionClosed. write may be called from other threads and uses whichever socket is current.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	private boolean quitRequested = false;
	/**
	 * volatile because run creates the socket while write and unbind read it from other threads.
	 */
	private volatile MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress socketAddress = null;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private int timeToLive = 63;
	/**
	 * Only the value 1 makes openSocket join the group and unbind leave it.
	 */
	private int mode = 1;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong receivedPacketCounter = new AtomicLong();
	private AtomicLong sentPacketCounter = new AtomicLong();
	private String loggingContextStr = "";

	public void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		this.config = config;
		this.messageHandler = messageHandler;
		this.mode = mode;
		this.runner.setExecutor(executor);
		// A null address gives the wildcard address, which is not multicast, so no group is joined
		// and only the port matters.
		this.socketAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		this.groupAddress = socketAddress.getAddress();
		setName("RTPMulticastListener-" + socketAddress);
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCounter.get();
	}

	private final void openSocket()
	{
		try
		{
			// receivers bind to the group port; senders take any free port
			socket = (mode == 1) ? new MulticastSocket(socketAddress.getPort()) : new MulticastSocket();
			socket.setTimeToLive(timeToLive);
			if (interfaceAddress != null)
				socket.setInterface(interfaceAddress);
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setSendBufferSize(config.getSendBufferSize());
			// The receive timeout makes receive return periodically, so the loop can recheck
			// quitRequested even when no traffic arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			if (mode == 1 && groupAddress != null && groupAddress.isMulticastAddress())
				socket.joinGroup(groupAddress);
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).info("RTPMulticastListener.bind" + loggingContextStr + ": " + socketAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error("RTPMulticastListener.openSocket" + loggingContextStr + ": " + socketAddress + ": " + e.toString());
			// When opening fails, socket stays null. run then returns at once without opening a
			// session, and write does nothing.
			socket = null;
		}
	}

	/**
	 * Sets quitRequested before closing. A running loop stops at its next check, and closing the
	 * socket also breaks a blocked receive with an exception, which ends the loop.
	 */
	public synchronized void unbind()
	{
		quitRequested = true;
		try
		{
			if (socket != null)
			{
				if (mode == 1 && groupAddress != null && groupAddress.isMulticastAddress())
					socket.leaveGroup(groupAddress);
				socket.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error("RTPMulticastListener.unbind: " + e.toString());
		}
		socket = null;
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		// The volatile field is read once, so a concurrent unbind cannot set it to null between
		// the check and the send.
		MulticastSocket sendSocket = socket;
		if (sendSocket == null)
			return;
		try
		{
			// A null destination sends to the bound group address and port.
			sendSocket.send(new DatagramPacket(buffer, offset, len, destination == null ? socketAddress : destination));
			sentPacketCounter.incrementAndGet();
		}
		catch(Exception e)
		{
			// Send failures are only logged at debug level and are not counted.
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).debug("RTPMulticastListener.write" + loggingContextStr + ": " + e.toString());
		}
	}

	@Override
	public void run()
	{
		openSocket();
		// The local copy keeps the loop on this socket even after unbind sets the field to null.
		MulticastSocket localSocket = socket;
		if (localSocket == null)
			return;

		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		int maxPacketSize = config.getDatagramMaximumPacketSize();
		while(true)
		{
			// quitRequested is read under the same lock that unbind holds when setting it, so the
			// change is visible to this thread.
			synchronized(this)
			{
				if (quitRequested)
					break;
			}
			try
			{
				// A new array is allocated for each datagram. The wrapped bytes go to UDPRunner,
				// which takes an Executor, so reusing one array could overwrite data that is still
				// being handled.
				byte[] b = new byte[maxPacketSize];
				DatagramPacket p = new DatagramPacket(b, b.length);
				localSocket.receive(p);
				// Empty datagrams are neither counted nor passed on.
				if (p.getLength() > 0)
				{
					receivedPacketCounter.incrementAndGet();
					runner.handleMessage(p.getSocketAddress(), messageHandler, ByteBuffer.wrap(b, 0, p.getLength()));
				}
			}
			catch(SocketTimeoutException e)
			{
			}
			catch(Exception e)
			{
				// Other errors are ignored unless the socket is closed, which is how unbind ends a
				// blocked receive.
				if (localSocket.isClosed())
					break;
			}
		}
		// Runs on this thread after the loop, and only when sessionOpened was called.
		messageHandler.sessionClosed(session);
	}

}
