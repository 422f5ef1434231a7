/*
 * Starts a real Server from a throwaway home folder and checks what it binds, starts and frees.
 * Before each test, writeHome writes conf/Server.xml (a command interface on a free loopback port,
 * a handler pool of 2, two server listeners) and conf/VHosts.xml (one vhost), points the
 * ServerHome system property at that folder and creates a fresh Server. After each test, stop runs
 * the shutdown hook, deletes the folder and restores the property. Binding, closing sockets and
 * handling sessions happen on server threads, so the tests poll in 20 ms steps until the state
 * they expect appears or the wait runs out.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The start and stop of the server behind the licence step (loadServerConfig, then startServices, as startServer runs them
// once the licence has passed), the licence stop itself, and an RTMP client on a HostPort that Server binds with its
// ServerHandler. The vhost's own HostPorts come from its config files, whose names are hidden (VHost.loadConfigFiles), so
// the test hands Server.bindHostPort a HostPort on 127.0.0.1.
public class ServerTest
{
	/**
	 * Name of the only vhost in VHosts.xml; every test looks it up in VHostSingleton by this name.
	 */
	static final String VHOST = "spine3-vhost";
	File home;
	/**
	 * The ServerHome property as it was before the test, or null when it was unset; stop puts it
	 * back.
	 */
	String oldHome;
	int commandPort;
	Server server;

	/**
	 * Binds port 0 on loopback, so the system picks an unused port, then closes the socket and
	 * returns that number for the server to bind later.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Counts a port as listening only when a TCP connect to it succeeds; any exception, a refused
	 * connection included, means false. The probe connection is closed right away by the
	 * try-with-resources.
	 */
	static boolean listening(int port)
	{
		try (Socket socket = new Socket("127.0.0.1", port))
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	// NIO closes a listening socket at the selector's next turn after its key is cancelled: a port is freed within moments
	static boolean freed(int port) throws Exception
	{
		// Tries up to 50 times, 20 ms apart, so it waits about one second at most before giving
		// its last answer.
		for (int i = 0; i < 50 && listening(port); i++)
			Thread.sleep(20);
		return !listening(port);
	}

	@Before
	public void writeHome() throws Exception
	{
		home = Files.createTempDirectory("spine3home").toFile();
		// The conf folder has to exist before the Files.write calls below, because Files.write
		// does not create parent folders.
		new File(home, "conf").mkdir();
		// Picked before the XML is built so the same number goes into Server.xml and into the
		// later listening checks.
		commandPort = freePort();
		Files.write(new File(home, "conf/Server.xml").toPath(), ("<Root><Server><CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>" + commandPort
				+ "</Port></HostPort></CommandInterface><HandlerThreadPool><PoolSize>2</PoolSize></HandlerThreadPool><ServerListeners>"
				+ "<ServerListener><BaseClass>com.lanteza.wms.serverlistener.ServerListenerStartupStreamsMonitor</BaseClass></ServerListener>"
				+ "<ServerListener><BaseClass>com.lanteza.wms.module.ServerListenerStreamDemoPublisher</BaseClass></ServerListener>"
				+ "</ServerListeners></Server></Root>").getBytes("UTF-8"));
		Files.write(new File(home, "conf/VHosts.xml").toPath(), ("<Root><VHost><Name>" + VHOST + "</Name></VHost></Root>").getBytes("UTF-8"));
		// setProperty returns the previous value, which is kept so stop can restore it.
		oldHome = System.setProperty("com.lanteza.wms.ServerHome", home.getPath());
		server = new Server();
	}

	@After
	public void stop() throws Exception
	{
		// Runs after every test, including one that already ran the hook itself and one whose
		// start was refused.
		new ServerShutdownHook(server).run();
		try (Stream<Path> files = Files.walk(home.toPath()))
		{
			// Reverse order deletes files before the folders that hold them, since File.delete
			// fails on a folder that is not empty.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
		if (oldHome == null)
			System.clearProperty("com.lanteza.wms.ServerHome");
		else
			System.setProperty("com.lanteza.wms.ServerHome", oldHome);
	}

	HostPort bindHostPort() throws Exception
	{
		// The vhost must already be running (after startServices), or getInstance returns null and
		// the next line throws.
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		// The HostPort is added to the vhost's own list before Server binds it, so the vhost holds
		// every port it serves.
		vhost.getHostPortsList().add(hostPort);
		server.bindHostPort(vhost, hostPort);
		return hostPort;
	}

	// sends C0+C1 (version 3, no digest) and returns the Client that ServerHandler made for the session, at handshake 1
	static Client hello(VHost vhost, Socket socket) throws Exception
	{
		// One version byte followed by the 1536-byte C1 block, all zeros apart from version 3.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		socket.getOutputStream().write(c0c1);
		Client client = null;
		// Polls for up to 2 s (100 × 20 ms) until ServerHandler has made a Client and moved it to
		// handshake 1.
		for (int i = 0; i < 100 && (client == null || client.getHandshake() < 1); i++)
		{
			Thread.sleep(20);
			// Takes the first session only, which is enough because each test opens a single
			// socket.
			IoSession session = vhost.getSessions().isEmpty() ? null : (IoSession)vhost.getSessions().get(0);
			if (session != null)
				client = (Client)vhost.getClient(((RtmpSessionInfo)session.getAttribute(ServerHandler.SESSIONINFO)).getClientId());
		}
		assertEquals(1, client.getHandshake());
		return client;
	}

	// the licence step refuses a start without a key: nothing is bound and no vhost starts
	// (the start stops in ApplicationUtils.promptLicenseKey: RTMPRequestAdapter.fN throws on its hidden table)
	@Test
	public void startRefusedWithoutLicenceKey() throws Exception
	{
		// The catch takes only Exception; the AssertionError from fail is an Error, so a start
		// that succeeds still fails the test.
		try
		{
			server.startServer();
			fail("started without a licence key");
		}
		catch (Exception e)
		{
		}
		// The guid file is written before the start is refused, which shows that startServer ran
		// up to the licence step.
		assertTrue(new File(home, "conf/Server.guid").exists());
		// Neither the command interface nor the vhost may be up after the refusal.
		assertFalse(listening(commandPort));
		assertNull(VHostSingleton.getInstance(VHOST));
	}

	// behind the licence the server starts its vhost from VHosts.xml, binds the command interface and a HostPort,
	// runs the watchdogs; the shutdown hook (run on SIGTERM) shuts the vhost down and frees the ports
	@Test
	public void startAndStopBehindLicence() throws Exception
	{
		// The configuration has to be loaded before startServices, which starts the vhosts and
		// binds the command interface from it.
		server.loadServerConfig();
		server.startServices();
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		assertEquals(home.getAbsolutePath(), vhost.getHomePath());
		assertTrue(vhost.getWatchDogThread().isAlive());
		HostPort hostPort = bindHostPort();
		assertTrue(listening(commandPort));
		assertTrue(listening(hostPort.getPort()));
		// Only the HostPort bound by bindHostPort counts here; the command interface is not one of
		// the vhost's acceptors.
		assertEquals(1, vhost.getAcceptors().size());

		new ServerShutdownHook(server).run();
		// Ports are checked with freed because the listening sockets close a moment after the hook
		// returns.
		assertTrue(freed(commandPort));
		assertTrue(freed(hostPort.getPort()));
		assertNull(VHostSingleton.getInstance(VHOST));
		assertTrue(vhost.getAcceptors().isEmpty());
		// Gives the watchdog thread up to 2 s to end before checking that it stopped.
		vhost.getWatchDogThread().join(2000);
		assertFalse(vhost.getWatchDogThread().isAlive());
	}

	// a vhost that runs is not started twice, an unknown one not at all; a vhost stops, freeing its ports, and starts again
	// while the server and its command interface run on
	@Test
	public void vhostStopsAndStartsAgainWhileServerRuns() throws Exception
	{
		server.loadServerConfig();
		server.startServices();
		IVHost first = VHostSingleton.getInstance(VHOST);
		// A second start of a running vhost and a start of an unknown name both return without
		// throwing; the asserts below show that neither changed anything.
		server.startVHost(VHOST);
		server.startVHost("unknown");
		assertSame(first, VHostSingleton.getInstance(VHOST));
		assertNull(VHostSingleton.getInstance("unknown"));
		HostPort hostPort = bindHostPort();
		server.stopVHost(VHOST);
		assertFalse(server.isVHostRunning(VHOST));
		assertTrue(freed(hostPort.getPort()));
		// Stopping one vhost leaves the server's command interface bound.
		assertTrue(listening(commandPort));
		server.startVHost(VHOST);
		assertTrue(server.isVHostRunning(VHOST));
		// A restart builds a new vhost instance rather than reusing the stopped one.
		assertNotSame(first, VHostSingleton.getInstance(VHOST));
	}

	// an RTMP client over a socket: C0+C1 makes the Client (handshake 1); its reply stops in
	// RtmpResponseMessage.ensureBodyStream, as VHost.getOutputStream makes the class the VHost constructor names by a
	// hidden string. C2 and a connect command reach ModuleConnect.connect (its vhost listeners are told), which stops where
	// it splits the uri by a hidden separator. Closing the socket removes the client.
	@Test
	public void rtmpClientConnectsAndDisconnects() throws Exception
	{
		server.loadServerConfig();
		server.startServices();
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		HostPort hostPort = bindHostPort();
		// Holds at most 4 connect notifications; a fifth add from the listener would throw
		// IllegalStateException on the server thread.
		final BlockingQueue<AMFDataList> connects = new ArrayBlockingQueue<AMFDataList>(4);
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
			{
				connects.add(params);
			}
		};
		// The listener is registered on VHostSingleton, outside this test's vhost, so the finally
		// block removes it to keep it out of later tests.
		VHostSingleton.addVHostListener(listener);
		try (Socket socket = new Socket("127.0.0.1", hostPort.getPort()))
		{
			Client client = hello(vhost, socket);
			assertEquals(1, vhost.getClientCount());

			// The connect command: its name, transaction id 1.0, then a command object with the
			// app name.
			AMFDataList connect = new AMFDataList();
			connect.add("connect");
			connect.add(1.0);
			AMFDataObj properties = new AMFDataObj();
			properties.put("app", "live");
			connect.add(properties);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			connect.serialize(new DataOutputStream(body));
			// C2 (1536 zero bytes) followed by a 12-byte chunk header and the command body, all
			// sent in one write.
			byte[] message = new byte[1536 + 12 + body.size()];
			// Header byte 0: format 0 with chunk stream id 3. Bytes 1 to 3 hold the timestamp (0)
			// and bytes 8 to 11 the message stream id (0).
			message[1536] = 3;
			// Only the lowest of the three length bytes is set, so the body must stay under 256
			// bytes; byte 7 is message type 20, an AMF0 command.
			message[1536 + 6] = (byte)body.size();
			message[1536 + 7] = 20;
			System.arraycopy(body.toByteArray(), 0, message, 1548, body.size());
			socket.getOutputStream().write(message);
			// Waits up to 3 s; if no connect arrives, params is null and the next line throws.
			AMFDataList params = connects.poll(3, TimeUnit.SECONDS);
			assertEquals("connect", params.getString(0));
			assertEquals("live", ((AMFDataObj)params.get(2)).getString("app"));
			// Sending C2 moved the client from handshake 1 to handshake 3.
			assertEquals(3, client.getHandshake());
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
		}
		// Waits up to 2 s for the server to remove the client once the socket has closed.
		for (int i = 0; i < 100 && vhost.getClientCount() > 0; i++)
			Thread.sleep(20);
		assertEquals(0, vhost.getClientCount());
		assertTrue(vhost.getSessions().isEmpty());
	}

	// the VHost at run time. A client that stops answering: the idle workers turn its session idle (Client.doIdle,
	// ServerHandler.sessionIdle), the idle request pings it to validate the connection, the ping times out and the client is
	// disconnected. The VHostWatchdog times out a client nobody touches, and unloads an application that has no instance.
	// An application loads on its first connect from the folder that VHost.applicationExists looks at: the home path, the
	// applications folder (a hidden name) and the application name. It stops in VHost.getApplication (the licence data
	// that VHost.ConnectionNotifier reads) once the application is stored; startup streams stop in
	// VHost.startStartupStreams, which splits the application name by a hidden separator.
	@Test
	public void vhostTimesOutPingsAndUnloadsIdleApplications() throws Exception
	{
		server.loadServerConfig();
		server.startServices();
		VHost vhost = (VHost)VHostSingleton.getInstance(VHOST);
		HostPort hostPort = bindHostPort();
		// Short intervals so that validation pings, ping timeouts and client timeouts all happen
		// within the polling loop below (150 × 20 ms).
		vhost.setValidationFrequency(100);
		vhost.setPingTimeout(300);
		vhost.setClientTimeout(1000);
		File appDir = new File(vhost.getHomePath() + "live");
		appDir.mkdir();
		try
		{
			// A client made directly on the vhost with no session and no traffic; only the
			// watchdog's client timeout can remove it.
			IClient untouched = vhost.getClient(-1, true);
			// The application lookups below run while this test holds the vhost's application
			// write lock.
			vhost.getApplicationLock().writeLock().lock();
			try
			{
				assertFalse(vhost.isApplicationLoaded("live"));
				// The second call returns the application stored by the first instead of loading
				// it again.
				assertSame(vhost.getApplication("live"), vhost.getApplication("live"));
				assertTrue(vhost.isApplicationLoaded("live"));
				// An application with no folder is not loaded; the call returns null.
				assertNull(vhost.getApplication("absent"));
			}
			finally
			{
				vhost.getApplicationLock().writeLock().unlock();
			}
			try (Socket socket = new Socket("127.0.0.1", hostPort.getPort()))
			{
				// every flash version starts with the hidden encoder prefixes (Client.isFlashMediaLiveEncoder): such clients
				// are validated when their application's settings say so
				hello(vhost, socket).setValidateFMLEConnections(true);
				// Bounds the read: if the server never closes the connection, the read throws
				// SocketTimeoutException after 4 s instead of blocking.
				socket.setSoTimeout(4000);
				// End of stream (-1) shows the server closed the connection after the unanswered
				// ping timed out.
				assertEquals(-1, socket.getInputStream().read());
			}
			// Polls for up to 3 s until both clients are gone and the idle application has been
			// unloaded.
			for (int i = 0; i < 150 && (vhost.getClientCount() > 0 || vhost.isApplicationLoaded("live")); i++)
				Thread.sleep(20);
			assertNull(vhost.getClient(untouched.getClientId()));
			assertEquals(0, vhost.getClientCount());
			assertFalse(vhost.isApplicationLoaded("live"));
		}
		finally
		{
			// Runs whatever happens above; File.delete removes the folder only if it is empty.
			appDir.delete();
		}
	}
}
