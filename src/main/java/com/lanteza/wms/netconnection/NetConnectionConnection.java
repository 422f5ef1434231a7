/*
 * Opens client TCP sessions for a vhost's outbound RTMP connections through one MINA socket
 * connector, built on first use and shared by every connect. Each session gets a codec filter. Its
 * decoder wraps every received read, with no framing, into an RtmpRequestMessage of type 2 with
 * header length 0, and its encoder writes the body of an RtmpResponseMessage. The caller's
 * IoHandler receives those messages. connect blocks until the attempt ends.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderAdapter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

/**
 * The connector of a vhost's outbound RTMP connections. Each read becomes an RtmpRequestMessage of type 2 (data) for
 * the session handler; written buffers go out as they are.
 */
public class NetConnectionConnection
{
	/**
	 * Consumes all remaining bytes of each read, so chunk boundaries are left to the handler. The
	 * bytes are copied into a new array, so the message does not share MINA's read buffer.
	 */
	class Decoder extends ProtocolDecoderAdapter
	{
		public void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			int len = in.remaining();
			byte[] bytes = new byte[len];
			in.get(bytes);
			RtmpRequestMessage message = new RtmpRequestMessage();
			message.setVHostName(vhost.getName());
			message.setProtocol(1);
			message.setType(2);
			message.setBody(ByteBuffer.wrap(bytes));
			message.setHeaderLength(0);
			message.setContentLength(len);
			out.write(message);
		}
	}

	/**
	 * A message with a null body writes nothing. Any message that is not an RtmpResponseMessage
	 * fails the cast and throws.
	 */
	class Encoder extends ProtocolEncoderAdapter
	{
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			ByteBuffer body = ((RtmpResponseMessage)message).getBody();
			if (body != null)
				out.write(body);
		}
	}

	private VHost vhost = null;
	private SocketConnector connector = null;
	private ExecutorService executor = null;

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Synchronized so that concurrent connects build only one connector. The processor count is at
	 * least 1 even if the vhost reports 0 or less.
	 */
	private synchronized SocketConnector getConnector()
	{
		if (connector == null)
		{
			// daemon threads: nothing stops the connector when its vhost shuts down
			executor = Executors.newCachedThreadPool(new ThreadFactory()
			{
				public Thread newThread(Runnable runnable)
				{
					Thread thread = new Thread(runnable);
					thread.setDaemon(true);
					return thread;
				}
			});
			connector = new SocketConnector(Math.max(vhost.getNetConnectionProcessorCount(), 1), executor);
		}
		return connector;
	}

	/**
	 * Connects to ip:port within timeout milliseconds and returns the session, or null when the connection fails.
	 */
	public IoSession connect(IoHandler handler, String ip, int port, int timeout)
	{
		SocketConnectorConfig config = new SocketConnectorConfig();
		// The timeout arrives in milliseconds, and the config takes whole seconds, rounded down
		// with a floor of 1. For example, 2500 becomes 2 and 300 becomes 1.
		config.setConnectTimeout(Math.max(timeout / 1000, 1));
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodecFactory()
		{
			public ProtocolEncoder getEncoder()
			{
				return new Encoder();
			}

			public ProtocolDecoder getDecoder()
			{
				return new Decoder();
			}
		}));

		ConnectFuture future = getConnector().connect(new InetSocketAddress(ip, port), handler, config);
		// join waits for the attempt to end. A failed connect is detected through isConnected
		// rather than thrown.
		future.join();
		if (!future.isConnected())
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn("NetConnectionConnection.connect: cannot connect to " + ip + ":" + port);
			return null;
		}
		return future.getSession();
	}
}
