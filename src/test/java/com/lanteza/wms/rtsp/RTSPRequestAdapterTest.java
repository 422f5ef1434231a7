package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.AuthenticateBasic;
import com.lanteza.wms.authentication.AuthenticateBlock;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.io.InputStream;
import java.util.List;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// RTSP requests to a VHost's HostPort, served as Server.bindHostPort serves them: the decoder, ServerHandler and RTSPRequestAdapter
public class RTSPRequestAdapterTest
{
	static VHost vhost;
	static SocketAcceptor acceptor;
	static ThreadPool handlerPool;
	static int port;

	@BeforeClass
	public static void bind() throws Exception
	{
		vhost = (VHost)StreamingHost.vhost("rtp2-rtsp");
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(new RtmpRequestDecoder());
		codecFactory.register(new RtmpResponseEncoder());
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		handlerPool = new ThreadPool(vhost, "rtp2");
		handlerPool.init(2);
		acceptor = new SocketAcceptor(1, handlerPool.getExecutor());
		acceptor.bind(hostPort.getSocketAddress(), new ServerHandler(vhost, hostPort, false), config);
		port = ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
	}

	@AfterClass
	public static void unbind()
	{
		acceptor.unbindAll();
		handlerPool.terminate();
		VHostSingleton.remove("rtp2-rtsp");
	}

	// writes the request and reads what comes back within a second
	static String exchange(Socket socket, String request) throws Exception
	{
		socket.setSoTimeout(1000);
		socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[4096];
		try
		{
			int len;
			while ((len = in.read(buf)) > 0)
				text.append(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
		}
		catch (SocketTimeoutException e)
		{
		}
		return text.toString();
	}

	// the RtmpSessionInfo of the server side of a client socket
	static RtmpSessionInfo serverSessionInfo(Socket socket) throws Exception
	{
		for (int i = 0; i < 100; i++, Thread.sleep(20))
		{
			for (Object session : vhost.getSessions())
			{
				if (((InetSocketAddress)((IoSession)session).getRemoteAddress()).getPort() == socket.getLocalPort())
					return (RtmpSessionInfo)((IoSession)session).getAttribute(ServerHandler.SESSIONINFO);
			}
		}
		return null;
	}

	// an RTSP request reaches RTSPRequestAdapter (protocol 34) and is framed whole; it stops in RTSPRequestMessage.parseHeaders
	// (hidden charset), so the method is unknown, getRTPUrl finds no URL and no RTP session is made. Behind it, RTSPCore answers
	// OPTIONS and TEARDOWN.
	@Test
	public void rtspPlayRequestReachesAdapter() throws Exception
	{
		RtmpSessionInfo info;
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			exchange(socket, "OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 2\r\n\r\n");
			info = serverSessionInfo(socket);
			assertEquals(34, info.getProtocol());
			assertFalse(info.isLeftover());
			// the next request comes raw; a part of one waits as a leftover
			exchange(socket, "OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 3\r\n");
			assertTrue(info.isLeftover());
			// a pending (deferred) request that completes leaves the next message's bytes to be read once: the request ends
			info.setPendingRequest(new RtmpRequestMessage(info, vhost.getName(), 34, false).clone(new byte[] {'x'}, 0, 1));
			exchange(socket, "\r\n");
			assertFalse(info.isLeftover());
		}

		byte[] options = "OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 5\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(info, vhost.getName(), 34, false), options, 0, options.length);
		RtmpResponseMessage response = new RtmpResponseMessage("rtp2-none");
		RTSPResponseMessages responses = new RTSPResponseMessages(response);
		RTSPCore.options(null, request, responses);
		responses.serialize();
		assertTrue(new String(response.getBody().array(), 0, response.getBodyLength(), StandardCharsets.ISO_8859_1).startsWith("RTSP/1.0 200 OK\r\n"));

		// TEARDOWN ends the session: it leaves its application instance, the answer names it and closes the connection
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPSession session = new RTPSession("9");
		session.setAppInstance(appInstance);
		int count = appInstance.getRTPSessionCount();
		response = new RtmpResponseMessage("rtp2-none");
		responses = new RTSPResponseMessages(response);
		RTSPCore.teardown(session, request, responses);
		responses.serialize();
		String text = new String(response.getBody().array(), 0, response.getBodyLength(), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("RTSP/1.0 200 OK\r\n") && text.contains("Session: 9\r\n"));
		assertTrue(response.isDidClose());
		assertEquals(count - 1, appInstance.getRTPSessionCount());

		// a redirect session answers DESCRIBE once, with its code
		session = new RTPSession("10");
		session.setAppInstance(appInstance);
		session.setRedirectSession(true);
		session.setRedirectSessionCode(302);
		response = new RtmpResponseMessage("rtp2-none");
		responses = new RTSPResponseMessages(response);
		RTSPCore.describe(session, request, responses);
		responses.serialize();
		text = new String(response.getBody().array(), 0, response.getBodyLength(), StandardCharsets.ISO_8859_1);
		assertTrue(text, text.startsWith("RTSP/1.0 302 ") && text.indexOf("RTSP/1.0", 1) < 0);
	}

	// AuthenticateBlock refuses with 403; AuthenticateBasic, made by AuthenticationFactory from the vhost's list, answers 401
	// while no Authorization header is read (its name is hidden)
	@Test
	public void rtspAuthentication() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		appInstance.getVHost().getAuthenticationList().put("basic", new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		appInstance.getVHost().getAuthenticationList().put("block", new AuthenticationItem("block", AuthenticateBlock.class.getName()));
		byte[] describe = "DESCRIBE rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 3\r\nAuthorization: Basic dTpw\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		RtmpSessionInfo info = new RtmpSessionInfo(false, vhost.getName(), null);
		RTSPRequestMessage request = new RTSPRequestMessage(new RtmpRequestMessage(info, vhost.getName(), 34, false), describe, 0, describe.length);
		RTPSession session = new RTPSession("7");
		session.setAppInstance(appInstance);
		String[][] cases = {{"block", "RTSP/1.0 403 Forbidden\r\n"}, {"basic", "RTSP/1.0 401 Unauthorized\r\n"}};
		for (String[] c : cases)
		{
			IAuthenticateRTSP handler = (IAuthenticateRTSP)AuthenticationFactory.createInstance(appInstance, c[0]);
			RtmpResponseMessage response = new RtmpResponseMessage("rtp2-none");
			RTSPResponseMessages responses = new RTSPResponseMessages(response);
			assertFalse(handler.authenticateRTSP(session, request, responses));
			responses.serialize();
			String text = new String(response.getBody().array(), 0, response.getBodyLength(), StandardCharsets.ISO_8859_1);
			assertTrue(text, text.startsWith(c[1]));
			assertTrue(text, text.contains("Session: 7\r\n"));
		}
	}

	// RTSP over HTTP: the GET connection (protocol 38) opens an RTSPTunnelingSession under its x-sessioncookie, the POST
	// connection (39) feeds it base64 RTSP; closing the GET connection (ServerHandler.sessionClosed) ends the tunnel and its POSTs
	@Test
	public void rtspTunnelledOverHTTP() throws Exception
	{
		try (Socket get = new Socket("127.0.0.1", port))
		{
			serverSessionInfo(get).setProtocol(38);
			get.getOutputStream().write("GET /live/s HTTP/1.0\r\nx-sessioncookie: rtp2cookie\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			RTSPTunnelingSession tunnel = null;
			for (int i = 0; i < 100 && tunnel == null; i++, Thread.sleep(20))
				tunnel = vhost.getRTPContext().getRTSPTunnelingSession("rtp2cookie");
			assertNotNull(tunnel);
			Socket post = new Socket("127.0.0.1", port);
			post.setSoTimeout(3000);
			serverSessionInfo(post).setProtocol(39);
			String rtsp = Base64.encodeBytes("OPTIONS rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			post.getOutputStream().write(("POST /live/s HTTP/1.0\r\nx-sessioncookie: rtp2cookie\r\n\r\n" + rtsp).getBytes(StandardCharsets.ISO_8859_1));
			Thread.sleep(200);
			get.close();
			assertEquals(-1, post.getInputStream().read());
			assertNull(vhost.getRTPContext().getRTSPTunnelingSession("rtp2cookie"));
			post.close();
		}
	}
}
