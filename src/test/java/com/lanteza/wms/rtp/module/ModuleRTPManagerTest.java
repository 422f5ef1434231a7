/*
 * Drives ModuleRTPManager the way a client call would. setupRTPChannel receives an AMF parameter
 * list and updates the vhost's session table. The SAP listener, started through the module or
 * directly, is fed UDP packets on the loopback address.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.StreamingHost;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSessions;

import com.lanteza.util.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

// the RTP channels a client sets up through the module's functions
public class ModuleRTPManagerTest
{
	// setupRTPChannel makes an RTP session on the vhost's RTPContext and answers its id; the answer's fields are read and
	// written under hidden names, so the session's SDP (read from the same field) stops in RTPUtils.decodeStreamInfo
	@Test(timeout = 10000)
	public void setupRTPChannel() throws Exception
	{
		IApplicationInstance appInstance = StreamingHost.appInstance("rtp2-rtp");
		// A client from the vhost, initialised on this instance, is the caller that
		// setupRTPChannel receives.
		Client client = (Client)appInstance.getVHost().getClient(-1, true);
		client.init(appInstance);
		ModuleRTPManager module = new ModuleRTPManager();
		module.onAppStart(appInstance);

		// The list becomes the call's parameters, with the url fourth and the response object
		// fifth; the answer is read back from that same object.
		AMFDataList params = new AMFDataList();
		params.add("setupRTPChannel");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add("rtsp://127.0.0.1/live/cam");
		AMFDataObj response = new AMFDataObj();
		params.add(response);
		RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
		// The sessions are counted before the call, so the assertion shows exactly one new session
		// in the shared table.
		int count = sessions.getSessionList().size();
		module.setupRTPChannel(client, new RequestFunction(), params);
		assertEquals(count + 1, sessions.getSessionList().size());
		String sessionId = response.getString("");
		assertNotNull(sessions.getSession(sessionId));
		module.onAppStop(appInstance);
	}

	private static void send(byte[] packet) throws Exception
	{
		// Each packet is sent from an ephemeral loopback port that is closed afterwards; 9875 is
		// the SAP port the listener binds.
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), 9875));
		}
	}

	// startSAPListener starts the listener on the SAP port (its group name is hidden, so RTPSAPListener.openSocket's
	// join fails and it listens on the port alone); an announcement sent to 127.0.0.1 is printed with its bytes
	@Test(timeout = 10000)
	public void sapListenerPrintsAnnouncement() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ModuleRTPManager module = new ModuleRTPManager();
		byte[] packet = {0x20, 0, 0, 0, 127, 0, 0, 1};
		try
		{
			System.setOut(new PrintStream(printed, true));
			module.startSAPListener(null, null, null);
			// UDP can be lost and the listener runs on its own thread, so the packet is resent
			// every 100 ms for up to 5 s until its bytes appear.
			for (int i = 0; i < 50 && !printed.toString().contains(DebugUtils.formatBytes(packet)); i++)
			{
				send(packet);
				Thread.sleep(100);
			}
		}
		finally
		{
			// System.out is restored and the listener stopped in finally, so a failure leaves
			// neither the output redirected nor the port held.
			System.setOut(out);
			module.stopSAPListener(null, null, null);
		}
		// The printed line must carry the packet length, 8, directly before the formatted bytes.
		assertTrue(printed.toString().contains(packet.length + DebugUtils.formatBytes(packet)));
	}

	// the listener skips the 8-byte header and the length in bytes 1-2: a length past the packet's end leaves no SDP and it
	// listens on; a packet with an SDP after the header ends it, at the hidden charset of the SDP's text
	@Test(timeout = 10000)
	public void sapListenerStopsAtHiddenCharsetOfSdp() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		// The listener runs as a daemon thread, so if it is still running it does not keep the
		// test JVM alive.
		listener.setDaemon(true);
		listener.start();
		try
		{
			// Bytes 1-2 give a length of 100, past the end of the 11-byte packet, so no SDP is
			// found and the listener must still be running 300 ms later.
			send(new byte[] {0x20, 0, 100, 0, 127, 0, 0, 1, 'v', '=', '0'});
			Thread.sleep(300);
			assertTrue(listener.isRunning());
			for (int i = 0; i < 50 && listener.isRunning(); i++)
			{
				send(new byte[] {0x20, 0, 0, 0, 127, 0, 0, 1, 'v', '=', '0'});
				Thread.sleep(100);
			}
			assertFalse(listener.isRunning());
		}
		finally
		{
			listener.quit();
		}
	}
}
