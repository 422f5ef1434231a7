package com.lanteza.wms.netconnection;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The outbound RTMP connection of an application instance, made as the peer-pull media caster's Reconnector makes it
public class NetConnectionTest
{
	static final String VHOST = "spine2b-nc";
	static IVHost vhost;
	static IApplicationInstance appInstance;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = StreamingHost.initializedVHost(VHOST, "live");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
	}

	@AfterClass
	public static void stop()
	{
		VHostSingleton.shutdown(VHOST);
	}

	@Test
	public void connectsToThePeerThroughTheVHostConnector() throws Exception
	{
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			peer.setSoTimeout(3000);
			NetConnection nc = new NetConnection(appInstance, vhost.getNextNetConnectionId());
			nc.connect("127.0.0.1", peer.getLocalPort(), 2000, null);
			try (Socket socket = peer.accept())
			{
				assertTrue(nc.getSession().isConnected());
				socket.setSoTimeout(3000);
				// the session handler keeps its session info and its connection under the same hidden attribute name, so
				// sessionOpened stops before the handshake is written; closed, the connection ends at the peer
				nc.close();
				while (socket.getInputStream().read() >= 0)
					;
			}
		}
		// a peer that isn't there: no session
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		NetConnection nc = new NetConnection(appInstance, vhost.getNextNetConnectionId());
		nc.connect("127.0.0.1", closed.getLocalPort(), 1000, null);
		assertNull(nc.getSession());
	}

	static byte[] output(NetConnection nc)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		nc.getRespFunctions().output(out, nc.getSendChunkSize());
		return out.toByteArray();
	}

	@Test
	public void handshakeCommandsAndPingsBehindTheSessionHandler() throws Exception
	{
		NetConnection nc = new NetConnection(appInstance, vhost.getNextNetConnectionId());
		byte[] c0c1 = nc.createHandshake();
		assertEquals(1537, c0c1.length);
		assertEquals(3, c0c1[0]);

		// the connect command goes out on chunk stream 3 as AMF0 command with transaction id 1 and the command object
		List<AMFDataList> results = new ArrayList<AMFDataList>();
		AMFDataObj connectObj = new AMFDataObj();
		connectObj.put("app", new AMFDataItem("live"));
		nc.callConnect((conn, function, message) -> results.add(message), connectObj);
		byte[] connect = output(nc);
		assertEquals(3, connect[0]);
		assertEquals(20, connect[7]);
		String body = new String(connect, 12, connect.length - 12, StandardCharsets.ISO_8859_1);
		assertTrue(body.startsWith("\u0002\u0000\u0007connect\u0000\u003f\u00f0\u0000\u0000\u0000\u0000\u0000\u0000\u0003"));
		assertTrue(body.contains("\u0000\u0003app\u0002\u0000\u0004live"));

		// the peer's reply names are compared with hidden names by NetConnectionProcessFunctions; the results as it would hand them on
		AMFDataList reply = new AMFDataList();
		reply.add(new AMFDataItem("_result"));
		reply.add(new AMFDataItem(1.0));
		nc.getCallResults().handleResult(nc, null, reply);
		nc.getCallResults().handleResult(nc, null, reply);
		assertEquals(1, results.size());
		assertSame(reply, results.get(0));

		// a ping (user control 6) and the peer's answer (7) with the same number, behind a chunk size change
		List<Boolean> pings = new ArrayList<Boolean>();
		int number = nc.ping((conn, sent, time, valid) -> pings.add(valid));
		byte[] ping = output(nc);
		assertEquals(18, ping.length);
		assertEquals(6, ping[13]);
		byte[] peer = new byte[16 + 18];
		byte[] chunkSize = {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 16, 0};
		System.arraycopy(chunkSize, 0, peer, 0, 16);
		System.arraycopy(ping, 0, peer, 16, 18);
		peer[16 + 13] = 7;
		nc.getRespFunctions().clear();
		NetConnectionProcessData.processNextRequest(nc, ByteBuffer.wrap(peer), 0, peer.length, new ArrayList());
		assertEquals(4096, nc.getReceiveChunkSize());
		assertEquals(1, pings.size());
		assertTrue(pings.get(0));
		assertTrue(number >= 0);
	}
}
