/*
 * Binds one UDP port for a track and hands received datagrams to an IRTPMessageHandler as byte
 * arrays. bind needs setTrack first, since it takes the VHost, the stream's UDP transport and the
 * context from the track, and setTTL only reaches the transport if called before bind. The
 * transport reports its session through sessionOpened and sessionClosed, and sendResponse writes
 * through whichever session is current, dropping data when there is none. shutdown unbinds the
 * bound address and forgets the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private String bindAddress = null;
	private int port = -1;
	private String outHost = null;
	private int outPort = -1;
	private boolean isMulticast = false;
	private int ttl = 63;
	/**
	 * Only read in the bind failure log message.
	 */
	private int addressCount = 1;
	private RTPTrack track = null;
	private IRTPMessageHandler handler = null;
	private IUDPTransport transport = null;
	private IUDPTransportSession session = null;
	private InetSocketAddress boundAddress = null;

	public RTPPort(String bindAddress, int port, String outHost, int outPort, boolean isMulticast)
	{
		this.bindAddress = bindAddress;
		this.port = port;
		this.outHost = outHost;
		this.outPort = outPort;
		this.isMulticast = isMulticast;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public void bind(int mode)
	{
		IVHost vhost = track.getVHost();
		// Mode 1 selects the incoming datagram config; any other mode selects the outgoing one.
		RTPUDPDatagramConfig config = (mode == 1) ? vhost.getRTPDatagramConfigIncoming() : vhost.getRTPDatagramConfigOutgoing();
		transport = track.getRTPStream().getUDPTransport(isMulticast);
		transport.setRTPContext(track.getRTPContext());
		transport.setTimeToLive(ttl);
		// A null result means the bind failed: it is only logged, the port stays unbound, and
		// shutdown then skips unbind.
		boundAddress = transport.bind(config, this, bindAddress, port, outHost, outPort, mode);
		if (boundAddress == null)
			WMSLoggerFactory.getLogger(RTPPort.class).warn("RTPPort.bind: failed: " + bindAddress + ":" + port + " (" + addressCount + ")");
	}

	public void shutdown()
	{
		if (transport != null && boundAddress != null)
			transport.unbind(boundAddress);
		boundAddress = null;
		session = null;
	}

	public void sendResponse(byte[] data, int offset, int len, InetSocketAddress address)
	{
		// Reads the field once, so a concurrent sessionClosed cannot null it between the check and
		// the write.
		IUDPTransportSession localSession = session;
		if (localSession != null)
			localSession.write(data, offset, len, address);
	}

	public void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
	}

	public void sessionClosed(IUDPTransportSession session)
	{
		// Clears only when the closing session is the current one, so a late close of an older
		// session keeps the newer one.
		if (this.session == session)
			this.session = null;
	}

	public void handleMessage(SocketAddress address, Object message)
	{
		if (handler == null)
			return;
		if (message instanceof ByteBuffer)
		{
			// a shared port hands the same buffer to every handler: read a duplicate
			ByteBuffer buffer = ((ByteBuffer)message).duplicate();
			// The handler gets its own array, which shares no storage with the buffer.
			byte[] data = new byte[buffer.remaining()];
			buffer.get(data);
			handler.handleMessage(address, data, 0, data.length);
		}
		else if (message instanceof byte[])
		{
			// A raw array is passed on without copying; any other message type is ignored.
			byte[] data = (byte[])message;
			handler.handleMessage(address, data, 0, data.length);
		}
	}
}
