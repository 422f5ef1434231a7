package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMapTest;
import com.lanteza.wms.vhost.IVHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * One RTP port shared by several streams (Server's UDPPortSharingManager, as RTPStream gets its transport), and the
 * unicast UDP transports, which nothing in the program creates: they are classes for modules, driven directly. The
 * multicast transports run on 127.0.0.1: no multicast group is joined here (tests send to this machine only), so their
 * listeners take the unicast address and skip the join, as they do for any address that is not a group.
 */
public class UDPPortSharingManagerTest
{
	private static class Handler implements IUDPMessageHandler
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final BlockingQueue<IUDPTransportSession> opened = new LinkedBlockingQueue<IUDPTransportSession>();
		final BlockingQueue<IUDPTransportSession> closed = new LinkedBlockingQueue<IUDPTransportSession>();

		public void sessionOpened(IUDPTransportSession session)
		{
			opened.add(session);
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			closed.add(session);
		}

		public void handleMessage(SocketAddress address, Object message)
		{
			ByteBuffer buffer = ((ByteBuffer)message).duplicate();
			byte[] b = new byte[buffer.remaining()];
			buffer.get(b);
			if (new String(b).equals("fail"))
				throw new IllegalStateException();
			received.add(new String(b));
		}
	}

	private static int freePort() throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// a stream's transport on a shared port, as the server's UDPPortSharingManager hands it out
	private static IUDPTransport sharedTransport() throws Exception
	{
		IVHost vhost = MediaStreamMapTest.appInstance().getVHost();
		UDPPortSharingManager manager = Server.getInstance().getUDPPortSharingManager();
		manager.init(Server.getInstance());
		IUDPTransport transport = manager.getTransport(false);
		transport.setRTPContext(vhost.getRTPContext());
		return transport;
	}

	private static void send(DatagramSocket socket, String text, int port) throws Exception
	{
		socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"), port));
	}

	@Test
	public void sharedPortFeedsEveryBoundStreamUntilTheLastUnbinds() throws Exception
	{
		IUDPTransport first = sharedTransport();
		IUDPTransport second = sharedTransport();
		Handler a = new Handler();
		Handler b = new Handler();
		int port = freePort();
		InetSocketAddress address = first.bind(null, a, "127.0.0.1", port, null, -1, 1);
		second.bind(null, b, "127.0.0.1", port, null, -1, 1);
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			send(sender, "fail", port); // a handler that throws on one datagram still gets the next
			send(sender, "rtp1", port);
			assertEquals("rtp1", a.received.poll(3, TimeUnit.SECONDS));
			assertEquals("rtp1", b.received.poll(3, TimeUnit.SECONDS));
			first.unbind(address);
			send(sender, "rtp2", port);
			assertEquals("rtp2", b.received.poll(3, TimeUnit.SECONDS));
			assertNull(a.received.poll(200, TimeUnit.MILLISECONDS));
			second.unbind(address);
			Thread.sleep(200);
			new DatagramSocket(port, InetAddress.getByName("127.0.0.1")).close();
		}
		finally
		{
			sender.close();
		}
	}

	// a shared port whose bind fails is not kept: the stream is told so, and a later stream binds the port afresh
	@Test(timeout = 10000)
	public void sharedPortInUseIsNotKept() throws Exception
	{
		IUDPTransport first = sharedTransport();
		IUDPTransport second = sharedTransport();
		Handler a = new Handler();
		Handler b = new Handler();
		int port = freePort();
		DatagramSocket blocker = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
		assertNull(first.bind(null, a, "127.0.0.1", port, null, -1, 1));
		assertNull(a.opened.poll());
		blocker.close();
		InetSocketAddress address = second.bind(null, b, "127.0.0.1", port, null, -1, 1);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			send(sender, "rtp1", port);
			assertEquals("rtp1", b.received.poll(3, TimeUnit.SECONDS));
		}
		second.unbind(address);
	}

	@Test
	public void unicastOutgoingReachesUnicastIncoming() throws Exception
	{
		IVHost vhost = MediaStreamMapTest.appInstance().getVHost();
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(2, vhost);
		UnicastOutgoing outgoing = new UnicastOutgoing();
		outgoing.init(2, vhost);
		Handler handler = new Handler();
		int port = freePort();
		IUDPTransportIncomingConnection in = incoming.bind(null, handler, "127.0.0.1", port);
		assertEquals(port, in.getAddress().getPort());
		UnicastOutgoingConnection out = (UnicastOutgoingConnection)outgoing.connect(null, "127.0.0.1", port);
		out.getConnectFuture().join(3000);
		assertEquals(1, incoming.getConnectionCount());
		assertEquals(1, outgoing.getConnectionCount());

		out.sendMessage("xpacketx".getBytes(), 1, 6);
		assertEquals("packet", handler.received.poll(3, TimeUnit.SECONDS));

		outgoing.disconnect(out);
		out.sendMessage("late".getBytes(), 0, 4);
		assertNull(handler.received.poll(200, TimeUnit.MILLISECONDS));
		assertEquals(0, outgoing.getConnectionCount());
		incoming.unbind(in);
		incoming.unbind(in);
		assertEquals(0, incoming.getConnectionCount());
	}

	@Test
	public void unicastIncomingOnAPortInUseGivesNoConnection() throws Exception
	{
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(2, MediaStreamMapTest.appInstance().getVHost());
		try (DatagramSocket blocker = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			assertNull(incoming.bind(null, new Handler(), "127.0.0.1", blocker.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
	}

	// a multicast track's port, as RTPStream.getUDPTransport(true) gets it from the server's UDPPortSharingManager:
	// the shared RTPMulticastTransport's listener hands each datagram on; unbinding the last stream closes the port
	@Test(timeout = 10000)
	public void multicastIngestThroughSharedPort() throws Exception
	{
		IVHost vhost = MediaStreamMapTest.appInstance().getVHost();
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		IUDPTransport transport = Server.getInstance().getUDPPortSharingManager().getTransport(true);
		transport.setRTPContext(vhost.getRTPContext());
		Handler handler = new Handler();
		int port = freePort();
		InetSocketAddress address = transport.bind(vhost.getRTPDatagramConfigIncoming(), handler, "127.0.0.1", port, null, -1, 1);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			String got = null;
			for (int i = 0; i < 50 && got == null; i++)
			{
				send(sender, "rtp1", port);
				got = handler.received.poll(100, TimeUnit.MILLISECONDS);
			}
			assertEquals("rtp1", got);
		}
		transport.unbind(address);
		assertNotNull(handler.closed.poll(3, TimeUnit.SECONDS));
		for (int i = 0; i < 50; i++)
		{
			try
			{
				new DatagramSocket(port).close();
				return;
			}
			catch (java.net.BindException e)
			{
				Thread.sleep(100);
			}
		}
		fail("port still bound after unbind");
	}

	// the sending side (mode 2, RTP push out): the listener's session writes to the stream's address and counts the packet
	@Test(timeout = 10000)
	public void multicastSendCounts() throws Exception
	{
		IVHost vhost = MediaStreamMapTest.appInstance().getVHost();
		RTPMulticastTransport transport = new RTPMulticastTransport();
		transport.setRTPContext(vhost.getRTPContext());
		Handler handler = new Handler();
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			receiver.setSoTimeout(3000);
			InetSocketAddress address = transport.bind(vhost.getRTPDatagramConfigOutgoing(), handler, null, 0, "127.0.0.1", receiver.getLocalPort(), 2);
			IUDPTransportSession session = handler.opened.poll(3, TimeUnit.SECONDS);
			session.write("xrtpx".getBytes(), 1, 3, null);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			receiver.receive(packet);
			assertEquals("rtp", new String(packet.getData(), 0, packet.getLength()));
			assertEquals(1, transport.getSentPacketCount(address));
			transport.unbindAll();
			assertEquals(0, transport.getSentPacketCount(address));
		}
	}

	// RTPMulticastTransport2 (RTPStream.getUDPTransport takes it by a class name under a hidden property key): one socket a port; the port closes when its last address unbinds
	@Test(timeout = 10000)
	public void oneListenerAPort() throws Exception
	{
		IVHost vhost = MediaStreamMapTest.appInstance().getVHost();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		transport.setRTPContext(vhost.getRTPContext());
		Handler handler = new Handler();
		int port = freePort();
		InetSocketAddress address = transport.bind(vhost.getRTPDatagramConfigIncoming(), handler, "127.0.0.1", port, null, -1, 1);
		assertNotNull(handler.opened.poll(3, TimeUnit.SECONDS));
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			send(sender, "rtp2", port);
			assertEquals("rtp2", handler.received.poll(3, TimeUnit.SECONDS));
		}
		transport.unbind(address);
		assertNotNull(handler.closed.poll(3, TimeUnit.SECONDS));
	}
}
