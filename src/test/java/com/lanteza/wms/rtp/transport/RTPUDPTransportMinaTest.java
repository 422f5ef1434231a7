package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.RTPUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

// UDP transports of RTP tracks on 127.0.0.1, and RTP push out
public class RTPUDPTransportMinaTest
{
	// a publish track binds its RTP port through RTPStream.getUDPTransport (the server's UDPPortSharingManager, set up as
	// Server.startServices does behind the licence step); a datagram sent to it reaches the track's handler and is counted
	@Test(timeout = 10000)
	public void udpIngestToTrack() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		RTPSession session = new RTPSession("rtp2-udp");
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(appInstance.getVHost().getRTPContext(), "rtp2-udp");
		rtpStream.setSession(session);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpStream.setHost("127.0.0.1");
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setRTCP(false);
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = probe.getLocalPort();
		}
		track.setRTPInPortNum(port);
		track.record(new RTPRequestStatus(), false);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			byte[] packet = new byte[40];
			packet[0] = (byte)0x80;
			for (int i = 0; i < 50 && session.getIOPerformanceCounter().getMessagesInCount() == 0; i++)
			{
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(50);
			}
		}
		assertTrue(session.getIOPerformanceCounter().getMessagesInCount() > 0);
		assertEquals(40, session.getIOPerformanceCounter().getMessagesInBytes() / session.getIOPerformanceCounter().getMessagesInCount());
		track.unbind();
	}

	// binding a port that another socket holds fails: no address is answered and the acquired address is released
	@Test(timeout = 10000)
	public void failedBindReleasesAddress() throws Exception
	{
		RTPContext context = StreamingHost.appInstance("rtp2-rtp").getVHost().getRTPContext();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);
		try (DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			assertNull(transport.bind(null, null, "127.0.0.1", taken.getLocalPort(), null, -1, 1));
			assertFalse(context.releaseSocketAddress(new InetSocketAddress("127.0.0.1", taken.getLocalPort())));
		}
	}

	// a send-side (direction 2) bind whose connect fails, as with no remote port, answers no address and releases the acquired one
	@Test(timeout = 10000)
	public void failedConnectReleasesAddress() throws Exception
	{
		RTPContext context = StreamingHost.appInstance("rtp2-rtp").getVHost().getRTPContext();
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);
		int port;
		try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = probe.getLocalPort();
		}
		assertNull(transport.bind(null, null, "127.0.0.1", port, null, -1, 2));
		assertFalse(context.releaseSocketAddress(new InetSocketAddress("127.0.0.1", port)));
	}

	// RTPUtils.startRTPPull makes an RTP session for a stream of the application on the vhost's RTPContext; stopRTPPull
	// ends it. With no source published (its packets stop at the licence check in LiveReceiver), DESCRIBE
	// finds no track and the play stream is not made: RTPStream.createStream asks for a hidden stream type.
	@Test(timeout = 10000)
	public void rtpPushOut() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		RTPDestination destination = new RTPDestination();
		destination.setHost("127.0.0.1");
		destination.setStreamPort(10000);
		RTPPushPublishSession push = RTPUtils.startRTPPull(appInstance, "out", destination);
		RTPSession session = push.getRTPSession();
		assertSame(session, appInstance.getVHost().getRTPContext().getSessions().getSession(session.getSessionId()));
		assertSame(appInstance, session.getAppInstance());
		RTPStream rtpStream = session.getRTSPStream();
		assertTrue(rtpStream.getTrackNames().isEmpty());
		assertFalse(rtpStream.streamExists());
		int count = appInstance.getRTPSessionCount();
		RTPUtils.stopRTPPull(push);
		assertEquals(count - 1, appInstance.getRTPSessionCount());
		assertNull(session.getRTSPStream());
	}
}
