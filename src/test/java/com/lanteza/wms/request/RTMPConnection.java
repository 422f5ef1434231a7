/*
 * Shares one VHost and one ServerHandler across tests. createVHost must run before any Connection
 * is built, because the Connection constructor hands itself to that handler. Connection.send
 * decodes a whole byte array into requests and only then passes each request to the handler, so
 * one call can carry several messages. The static helpers build the test side of the handshake
 * (digest positions, HMAC-SHA256 digests, keys made from a hex head and KEYTAIL), `_result`
 * replies, and byte arrays. calls queues server-side calls whose results the tests collect.
 */
package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.AbstractIoFilterChain;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

// Test helper: RTMP connections to a VHost as the server serves them: RtmpRequestDecoder, then ServerHandler, then
// RTMPRequestAdapter. The session stands in for MINA's socket session. Every answer stops in RTMPRequestAdapter.service:
// response.getOutputStream() is null, as VHost.getOutputStream makes the class that the VHost constructor names by a hidden
// string. The tests check the state the adapter leaves, and drive the answers' own code as the adapter calls it.
public class RTMPConnection
{
	/**
	 * Thirty-two bytes that key appends to a head when withTail is true.
	 */
	public static final byte[] KEYTAIL = BufferUtils.decodeHexString("F0EEC24A8068BEE82E00D0D1029E7E576EEC5D2D29806FAB93B8E636CFEB31AE");
	public static VHost vhost;
	/**
	 * createVHost sets this, and every Connection uses it, so all sessions in a test class go
	 * through the same handler.
	 */
	static ServerHandler handler;

	public static void createVHost()
	{
		vhost = (VHost)StreamingHost.vhost("amf2-rtmp");
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		handler = new ServerHandler(vhost, hostPort, false);
	}

	public static void removeVHost()
	{
		VHostSingleton.remove("amf2-rtmp");
	}

	public static class Connection extends BaseIoSession
	{
		/**
		 * Writes and closes do nothing here, so whatever the handler writes or closes never
		 * reaches a socket.
		 */
		IoFilterChain chain = new AbstractIoFilterChain(this)
		{
			protected void doWrite(IoSession s, IoFilter.WriteRequest r) {}
			protected void doClose(IoSession s) {}
		};

		public Connection()
		{
			// Registers the session with the handler, which is why createVHost has to run before
			// any Connection is built.
			handler.sessionCreated(this);
		}

		public IoFilterChain getFilterChain() { return chain; }
		public SocketAddress getRemoteAddress() { return new InetSocketAddress("127.0.0.1", 40000); }
		public SocketAddress getLocalAddress() { return null; }
		public SocketAddress getServiceAddress() { return null; }
		public IoService getService() { return null; }
		public IoServiceConfig getServiceConfig() { return null; }
		public IoHandler getHandler() { return handler; }
		public IoSessionConfig getConfig() { return null; }
		public TransportType getTransportType() { return TransportType.SOCKET; }
		protected void updateTrafficMask() {}

		public void send(byte[] data) throws Exception
		{
			final List<Object> requests = new ArrayList<Object>();
			// Decoding finishes before any request is dispatched, so the handler sees requests in
			// the order the decoder wrote them.
			new RtmpRequestDecoder().decode(this, ByteBuffer.wrap(data), new ProtocolDecoderOutput()
			{
				public void write(Object message) { requests.add(message); }
				public void flush() {}
			});
			for (Object request : requests)
				handler.messageReceived(this, request);
		}

		public Client client()
		{
			// The client id comes from the session info that the handler stored under
			// ServerHandler.SESSIONINFO, and the VHost is asked for that client.
			return (Client)vhost.getClient(((RtmpSessionInfo)getAttribute(ServerHandler.SESSIONINFO)).getClientId());
		}
	}

	public static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	// the heads of the handshake's server and client digest keys, as the protocol gives them
	public static final String SERVER_KEY_HEAD = "47656e75696e652041646f626520466c617368204d656469612053657276657220303031";
	/**
	 * Has the same form as the server head. hello signs C1 with it, without the tail.
	 */
	public static final String CLIENT_KEY_HEAD = "47656e75696e652041646f626520466c61736820506c6179657220303031";

	public static byte[] key(String hexHead, boolean withTail)
	{
		// BigInteger.toByteArray drops leading zero bytes and adds a zero byte when the top bit is
		// set. Both heads begin with a hex pair below 80, so the bytes match the hex exactly.
		byte[] head = new java.math.BigInteger(hexHead, 16).toByteArray();
		// Leaves 32 zero bytes after the head for the tail to be copied into.
		byte[] key = Arrays.copyOf(head, head.length + (withTail ? 32 : 0));
		if (withTail)
			System.arraycopy(KEYTAIL, 0, key, head.length, 32);
		return key;
	}

	// the digest place of a 1536-byte part: scheme 1 from the sum of bytes 8-11, scheme 0 from bytes 772-775
	public static int digestPos(byte[] part, int off, int scheme)
	{
		// For example, if bytes 8-11 are 1, 2, 3 and 4, the sum is 10 and the position is 10 % 728
		// + 12 = 22. The scheme 1 slot ends by byte 771 at the latest, before byte 772 where
		// scheme 0 starts.
		int base = scheme == 1 ? 8 : 772;
		int sum = 0;
		for (int i = base; i < base + 4; i++)
			sum += part[off + i] & 0xFF;
		return sum % 728 + base + 4;
	}

	public static byte[] digestOf(byte[] part, int off, int scheme, byte[] key) throws Exception
	{
		int pos = digestPos(part, off, scheme);
		// The 1536-byte part without the 32 digest bytes leaves 1504 bytes to sign.
		byte[] message = new byte[1504];
		System.arraycopy(part, off, message, 0, pos);
		System.arraycopy(part, off + pos + 32, message, pos, 1504 - pos);
		return hmac(key, message, 0, 1504);
	}

	// C0 and C1: version 0 asks for the echo handshake; a scheme 0 or 1 puts a client digest at that scheme's place
	public static byte[] hello(int c0, int scheme) throws Exception
	{
		byte[] c = new byte[1537];
		// Seeding with c0 + scheme gives the same bytes on every run.
		new Random(c0 + scheme).nextBytes(c);
		c[0] = (byte)c0;
		// Zeroes bytes 1 to 8 of the array, which are the first 8 bytes of C1.
		Arrays.fill(c, 1, 9, (byte)0);
		if (scheme >= 0)
		{
			c[5] = 9;
			c[7] = 124;
			// The digest skips its own slot, and the slot never covers the four bytes that set its
			// position. Writing the digest into the slot therefore leaves it valid.
			System.arraycopy(digestOf(c, 1, scheme, key(CLIENT_KEY_HEAD, false)), 0, c, 1 + digestPos(c, 1, scheme), 32);
		}
		return c;
	}

	/**
	 * Builds a `_result` reply: the name, the call id as a double, an empty item, then the value
	 * at index 3.
	 */
	public static byte[] result(int callId, String value)
	{
		AMFDataList list = new AMFDataList();
		list.add("_result");
		list.add((double)callId);
		list.add(new AMFDataItem());
		list.add(value);
		return list.serialize();
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/**
	 * Each int keeps only its low 8 bits, so callers can pass shifted lengths like c.length >> 8
	 * directly.
	 */
	public static byte[] bytes(int... values)
	{
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte)values[i];
		return out;
	}

	public static String text(char c, int len)
	{
		char[] chars = new char[len];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	// the calls the server made, and the results that the client's answers handed on to them
	public static List<AMFDataList> calls(Client client, final List<Long> timecodes, int count)
	{
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		for (int i = 0; i < count; i++)
			client.call("ask", (IClient c, RequestFunction function, AMFDataList params) -> { results.add(params); timecodes.add(function.getTimecode()); });
		return results;
	}
}
