/*
 * Starts and stops the server as one sequence. startServer reads Server.xml, notifies listeners
 * and runs the licence step, and only then calls startServices, which opens the command interface,
 * starts the JMX agent, reads VHosts.xml, starts each vhost, and launches the watchdog and a
 * shutdown hook. Each vhost HostPort gets a socket acceptor whose chain decodes bytes with
 * RtmpRequestDecoder, passes work to the vhost's handler pool and ends in a ServerHandler.
 * Acceptors are kept by HostPort so stopVHost can unbind them. onNewVHost wires every vhost's
 * counters back to notifiers that update the server-wide counters and licence trackers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.util.NewThreadExecutor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The media server: reads conf/Server.xml and conf/VHosts.xml under the server home, runs the licence step, then starts
 * the command interface, the JMX agent, the vhosts with their HostPorts and the watchdog; stopServer undoes it.
 */
public class Server implements IServer
{
	/**
	 * Counts the sessions of one kind for the licence report: started since the last report, the peak and the current.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * getAndClear zeroes started and sets peak to the current count, so each period's peak
		 * starts from the sessions still open.
		 */
		private long started = 0;
		private long peak = 0;
		private long current = 0;

		public synchronized void sessionStart()
		{
			started++;
			current++;
			// For example, starting from current 2 and peak 2, two calls give started 2, current 4
			// and peak 4. A later sessionEnd leaves current at 3 and peak at 4.
			if (current > peak)
				peak = current;
		}

		public synchronized void sessionEnd()
		{
			// Only the live count drops. started and peak keep their values until the next report.
			current--;
		}

		public synchronized long[] getAndClear(byte[] check)
		{
			// The check bytes are xored in place with a key taken from MediaStreamBase.sinfo, from
			// key index 6 onward with wrapping. The counts are then returned as started, peak and
			// current. For example, from started 5, peak 7 and current 3 it returns {5, 7, 3} and
			// leaves started 0, peak 3 and current 3.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(57 * 37, ""))).toByteArray();
			for (int i = 0; i < check.length; i++)
				check[i] ^= key[(i + 6) % key.length];
			long[] counts = new long[] {started, peak, current};
			started = 0;
			peak = current;
			return counts;
		}
	}

	/**
	 * Set from the LogNotifier element of Server.xml when present. Being static, it is one
	 * notifier for the whole process.
	 */
	public static ILogNotify logNotifier = null;

	/**
	 * The most recently constructed Server. getInstance returns null until one is built.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private JMXRemoteConfig jmxRemoteConfig = null;
	private String adminGUID = null;
	private String serverGUID = null;
	/**
	 * A new random id on each run, while serverGUID survives restarts through the Server.guid
	 * file.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	private boolean running = false;

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Six counters indexed by connection type. ioPerformanceCounters has the same length and is
	 * filled in the same constructor loop.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	/**
	 * Nine counters, one per licence type. Each is built with its own index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	/**
	 * Eight trackers. ConnectionNotifier uses tracker type + 1, so connection types 0 to 5 land in
	 * trackers 1 to 6.
	 */
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[8];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private IConnectionNotify connectionNotifier = new ConnectionNotifier();
	private ILicenseNotify licenseNotifier = new LicenseNotifier();

	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	private CommandInterfaceCommandHandler commandHandler = new CommandInterfaceCommandHandler();
	private SocketAcceptor commandAcceptor = null;
	private InetSocketAddress commandAddress = null;
	private VHostList vhostList = new VHostList();
	/**
	 * Filled by bindHostPort only after a successful bind, and emptied entry by entry in
	 * stopVHost.
	 */
	private Map<HostPort, IoAcceptor> acceptors = new HashMap<HostPort, IoAcceptor>();
	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Created by checkLicense. Until then doWatchdog does nothing.
	 */
	private SubCL subCL = null;

	public Server()
	{
		instance = this;
		// The connection counter array and the I/O counter array have the same length, so one loop
		// fills both.
		for (int i = 0; i < connectionCounters.length; i++)
		{
			connectionCounters[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < licenseCounters.length; i++)
			licenseCounters[i] = new LicenseCounter(i);
		for (int i = 0; i < licenseTrackers.length; i++)
			licenseTrackers[i] = new LicenseSessionTracker();
	}

	public static Server getInstance()
	{
		return instance;
	}

	/**
	 * Checks a licence key against the product codes of the hidden tables and, when one matches, keeps the decoded key
	 * in MediaStreamBase.sinfo under that product's name.
	 */
	public static boolean decodeSS(String licenseKey)
	{
		try
		{
			// Surrounding whitespace, as in a pasted key or a file ending in a newline, is trimmed
			// before unpacking.
			String key = RTMPRequestAdapter.sUnpretty(licenseKey.trim());
			String[] products = ModuleConnect.getK2();
			// Each product index is tried in order and the first match wins. Empty codes are
			// skipped because startsWith("") would match any text. The matching text is then read
			// as a base-36 number.
			for (int i = 0; i < products.length; i++)
			{
				String decoded = RTMPRequestAdapter.sDescramble2(key, i);
				if (products[i].length() > 0 && decoded.startsWith(products[i]))
				{
					MediaStreamBase.sinfo.put(ModuleConnect.getP2(i), new BigInteger(decoded, 36));
					return true;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including text that isn't valid base 36, is logged and reported as
			// false.
			WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: " + e.toString());
		}
		return false;
	}

	/**
	 * Unmasks bytes with a name: each byte xor the name's bytes in turn.
	 */
	public static String fS(byte[] data, String name)
	{
		// The name's bytes repeat over the data. For example, 5 data bytes with a 2-byte name use
		// name bytes 0, 1, 0, 1, 0. Both conversions use the platform default charset, and an
		// empty name makes i % 0 throw ArithmeticException.
		byte[] nameBytes = name.getBytes();
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = (byte)(data[i] ^ nameBytes[i % nameBytes.length]);
		return new String(result);
	}

	/**
	 * Returns the content of a configuration file, null if it can't be read.
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			// The whole file is loaded into memory and decoded as UTF-8.
			return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String content)
	{
		try
		{
			// Replaces any existing content of the file. Failures are logged and reported as
			// false, never thrown.
			Files.write(new File(path).toPath(), content.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		return false;
	}

	private final String getConfigPath(String fileName)
	{
		// Server.xml, VHosts.xml and Server.guid are all looked up through this path.
		return Bootstrap.getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + fileName;
	}

	private final Element readConfig(String fileName) throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With external general and parameter entities turned off, entity references in a
		// configuration file can't pull in other files or URLs.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return dbf.newDocumentBuilder().parse(new File(getConfigPath(fileName))).getDocumentElement();
	}

	/**
	 * Reads conf/Server.xml: properties, admin objects, JMX, pools, command interface, listeners, log notifier.
	 */
	void loadServerConfig() throws Exception
	{
		// A missing or malformed Server.xml throws out of startServer before any listener exists
		// to be told.
		Element root = readConfig("Server.xml");
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		XMLUtils.loadConfigProperies(root, "/Root/Server/Properties/Property", properties);

		String objectList = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/AdminInterface/ObjectList", root, "");
		// Comma-separated. Entries are trimmed and lower-cased and blank ones are dropped, so
		// "HTTP, , Vhost" keeps "http" and "vhost".
		String[] objects = objectList.split(",");
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i].trim().length() > 0)
				adminInterfaceObjectList.add(objects[i].trim().toLowerCase());
		}

		Element jmxElement = (Element)xpath.evaluate("/Root/Server/JMXRemoteConfiguration", root, XPathConstants.NODE);
		// Stays null when the element is absent, and that null is what AdminAgent.start receives.
		if (jmxElement != null)
			jmxRemoteConfig = new JMXRemoteConfig(xpath, jmxElement);

		// Each pool defaults to 4 threads when its size element is missing.
		int handlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/HandlerThreadPool/PoolSize", root, 4);
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(handlerPoolSize);
		int transportPoolSize = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/TransportThreadPool/PoolSize", root, 4);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(transportPoolSize);

		adminGUID = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/CommandInterface/AdminKey", root, null);
		int commandPort = XMLUtils.getXMLPropertyInt(xpath, "/Root/Server/CommandInterface/HostPort/Port", root, -1);
		// The command interface is created only when a port is configured. Its address defaults to
		// the loopback 127.0.0.1.
		if (commandPort >= 0)
		{
			String commandIpAddress = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/CommandInterface/HostPort/IpAddress", root, "127.0.0.1");
			commandAddress = new InetSocketAddress(commandIpAddress, commandPort);
		}

		String logNotifierClass = XMLUtils.getXMLPropertyStr(xpath, "/Root/Server/LogNotifier", root, null);
		if (logNotifierClass != null)
			logNotifier = (ILogNotify)Class.forName(logNotifierClass).getDeclaredConstructor().newInstance();

		NodeList listenerNodes = (NodeList)xpath.evaluate("/Root/Server/ServerListeners/ServerListener/BaseClass", root, XPathConstants.NODESET);
		// Listeners are created, and later notified, in document order.
		for (int i = 0; i < listenerNodes.getLength(); i++)
		{
			String className = XMLUtils.getNodeValue(listenerNodes.item(i)).trim();
			serverListeners.add((IServerNotify2)Class.forName(className).getDeclaredConstructor().newInstance());
		}

		File guidFile = new File(getConfigPath("Server.guid"));
		// The id survives restarts: it is read and trimmed when the file exists, and otherwise a
		// random UUID is generated and written there.
		if (guidFile.exists())
			serverGUID = new String(Files.readAllBytes(guidFile.toPath()), "UTF-8").trim();
		else
		{
			serverGUID = UUID.randomUUID().toString();
			Files.write(guidFile.toPath(), serverGUID.getBytes("UTF-8"));
		}
	}

	/**
	 * Reads conf/VHosts.xml: each VHost element's Name and ConfigDir (the config home when left out).
	 */
	public void reloadVHostConfig()
	{
		try
		{
			Element root = readConfig("VHosts.xml");
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Keeps document order. A repeated Name replaces the earlier item but keeps its
			// original position.
			Map<String, VHostItem> items = new LinkedHashMap<String, VHostItem>();
			NodeList nodes = (NodeList)xpath.evaluate("/Root/VHost", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element element = (Element)nodes.item(i);
				String name = XMLUtils.getXMLPropertyStr(xpath, "Name", element);
				String configDir = XMLUtils.getXMLPropertyStr(xpath, "ConfigDir", element, Bootstrap.getServerHome(1));
				items.put(name, new VHostItem(name, configDir));
			}
			// The whole map is handed over in one call. A parse error is only logged, and this
			// method then leaves the current list unchanged.
			vhostList.update(items);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.reloadVHostConfig: " + e.toString());
		}
	}

	/**
	 * The licence step: the key file under the server home, else the console prompt; without an accepted key the
	 * server does not start.
	 */
	private final void checkLicense() throws LicensingException
	{
		String licenseKey = null;
		try
		{
			// A missing or unreadable key file is not fatal. The key stays null and the prompt
			// below takes over.
			File keyFile = new File(Bootstrap.getServerHome(2) + File.separatorChar + FileChunk.getChars(731 / 217, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (keyFile.exists())
				licenseKey = new String(Files.readAllBytes(keyFile.toPath()), "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.checkLicense: " + e.toString());
		}
		// Reaching the prompt means no key was read or decodeSS rejected it. In either case
		// ApplicationUtils.isGood alone decides whether startup goes on.
		if (licenseKey == null || !decodeSS(licenseKey))
			ApplicationUtils.promptLicenseKey("");
		if (!ApplicationUtils.isGood())
			throw new LicensingException("no valid licence key");

		// The work is done on a copy, so ModuleConnect.lc itself is left unchanged. The copy is
		// xored with a key from MediaStreamBase.sinfo, from key index 11 with wrapping, before
		// SubCL receives it. For example, with a 4-byte key, check bytes 0, 1 and 2 use key bytes
		// 3, 0 and 1.
		byte[] check = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
		byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 340 / 49))).toByteArray();
		for (int i = 0; i < check.length; i++)
			check[i] ^= key[(i + 11) % key.length];
		subCL = new SubCL();
		subCL.cs(check);
	}

	public void startServer() throws Exception
	{
		loadServerConfig();
		// onServerCreate and onServerConfigLoaded both fire before the licence step, so listeners
		// hear them even when the licence then fails.
		for (IServerNotify2 listener : serverListeners)
			listener.onServerCreate(this);
		for (IServerNotify2 listener : serverListeners)
			listener.onServerConfigLoaded(this);

		// A LicensingException here means startServices never runs, so no port is bound.
		checkLicense();
		startServices();
	}

	/**
	 * What the server starts once the licence step has passed: the command interface, the JMX agent, the vhosts, the watchdog.
	 */
	void startServices() throws Exception
	{
		// Set first, so a stopServer call can still tear down a start that failed partway through.
		running = true;
		udpPortSharingManager.init(this);

		if (commandAddress != null)
		{
			// Commands are registered before the acceptor binds, so the first command connection
			// finds all of them.
			CommandInterfaceCommandFactory.loadCommands(commandHandler);
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(new CommandInterfaceRequestDecoder());
			codecFactory.register(new CommandInterfaceResponseEncoder());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// Reuse lets the port be bound again while connections from a previous run linger in
			// TIME_WAIT.
			config.setReuseAddress(true);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
			commandAcceptor = new SocketAcceptor();
			commandAcceptor.bind(commandAddress, new CommandInterface(this), config);
		}

		// Started before any vhost, with the JMX settings read from Server.xml or null.
		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		VHostSingleton.setServer(this);
		reloadVHostConfig();
		// Starts every vhost named in VHosts.xml. A port that fails in one vhost is logged inside
		// startVHost and doesn't stop the others.
		for (String vhostName : vhostList.getVHostMap().keySet())
			startVHost(vhostName);

		watchdog = new ServerWatchdog(this, 1000);
		// As a daemon thread, the watchdog never keeps the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// onServerInit comes only after all vhosts, the watchdog and the shutdown hook are set up.
		for (IServerNotify2 listener : serverListeners)
			listener.onServerInit(this);
	}

	public void onNewVHost(VHost vhost)
	{
		// Wires the vhost's connection counter and each of its nine licence counters to this
		// server's notifiers, so the vhost's events feed the server-wide totals.
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(connectionNotifier);
		for (int i = 0; i < licenseCounters.length; i++)
			vhost.getLicenseCounter(i).addLicenseListener(licenseNotifier);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Running means VHostSingleton holds an instance under that name, whether or not its ports
		// are bound.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	/**
	 * Creates and initializes the vhost, binds its HostPorts to ServerHandlers and starts its startup streams.
	 */
	public void startVHost(String vhostName)
	{
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		// A name absent from VHosts.xml, or one already running, is ignored, so a repeated call
		// can't create a second instance.
		if (item == null || isVHostRunning(vhostName))
			return;
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, item.getConfigDir());
		// The HostPort list is read after init, and each port is bound on its own.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			try
			{
				// A failed bind, such as a port already in use, is logged and the remaining ports
				// still bind.
				bindHostPort(vhost, hostPort);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost: " + vhostName + ": " + hostPort.getAddressStr() + ":" + hostPort.getPort() + ": " + e.toString());
			}
		}
		// Startup streams start even when some ports failed to bind.
		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	final void bindHostPort(VHost vhost, HostPort hostPort) throws Exception
	{
		if (hostPort.getSSLConfig() != null)
		{
			// mina-core 1.1.7 holds no SSL filter: an SSL HostPort is left unbound rather than served in the clear
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort: SSL is not available, not bound: " + vhost.getName() + ": " + hostPort.toString(true));
			return;
		}
		// Each port gets its own codec factory. The decoder reads the RtmpSessionInfo that
		// ServerHandler attaches to each session.
		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(new RtmpRequestDecoder());
		codecFactory.register(new RtmpResponseEncoder());

		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// The HostPort's own socket settings are applied first, and the thread model set right
		// after overrides any they chose.
		hostPort.getConfiguation().configureSocketAcceptor(config);
		// MANUAL adds no executor of its own. The single ExecutorFilter below therefore moves
		// handling onto the vhost's handler pool after decoding.
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));
		config.getFilterChain().addLast("handlerThreadPool", new ExecutorFilter(vhost.getHandlerThreadPool().getExecutor()));

		ServerHandler handler = new ServerHandler(vhost, hostPort, false);
		// Uses the HostPort's processor count for I/O processors, each started on a new thread.
		SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), new NewThreadExecutor());
		acceptor.bind(hostPort.getSocketAddress(), handler, config);
		// Recorded here and in the vhost only after bind succeeds. A failed bind throws before
		// either is updated, and HTTP providers are told only about bound ports.
		acceptors.put(hostPort, acceptor);
		vhost.addAcceptor(hostPort, acceptor, handler);
		for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			httpProvider.onBind(vhost, hostPort);
		WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort: " + vhost.getName() + ": " + hostPort.getSocketAddress());
	}

	/**
	 * Stops the vhost's startup streams, frees its ports and shuts it down.
	 */
	public void stopVHost(String vhostName)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;
		// Startup streams stop before their ports close.
		vhost.stopStartupStreams();
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			// remove both fetches and forgets the entry. Ports that never bound, such as SSL ones
			// or failed ones, are skipped, and a second stop finds nothing to unbind.
			IoAcceptor acceptor = acceptors.remove(hostPort);
			if (acceptor == null)
				continue;
			acceptor.unbindAll();
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				httpProvider.onUnbind(vhost, hostPort);
			vhost.removeAcceptor(hostPort);
		}
		// The vhost is shut down only after every bound port is unbound and its HTTP providers are
		// told.
		VHostSingleton.shutdown(vhostName);
	}

	public void stopServer()
	{
		// The check and the clear run under one lock, so when two threads call at once only one
		// goes on to stop the server.
		synchronized(this)
		{
			if (!running)
				return;
			running = false;
		}
		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownStart(this);
		// Only vhosts that VHostSingleton holds are stopped. A vhost that is listed but never
		// started is skipped.
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		if (commandAcceptor != null)
			commandAcceptor.unbindAll();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (watchdog != null)
			watchdog.halt();
		// The server-wide pools end only after every vhost, the command interface, the JMX agent
		// and the watchdog have been stopped.
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
		for (IServerNotify2 listener : serverListeners)
			listener.onServerShutdownComplete(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
	}

	public void doWatchdog()
	{
		if (subCL != null)
			subCL.pg();
	}

	public void updateLoggingDuration()
	{
		// The elapsed timer value divided by 1000, as a Double. For example, 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-18 - -28, ""), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandHandler;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// The index is a connection type from 0 to 5. Any other value throws
		// ArrayIndexOutOfBoundsException.
		return connectionCounters[connectionType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Valid licence types are 0 to 8, the length of the array.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int trackerType)
	{
		// Valid indexes are 0 to 7. Connection events use only 1 to 6.
		return licenseTrackers[trackerType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Returns the server's I/O counter, summed over the running vhosts.
	 */
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		// Rebuilt on every call from each running vhost's updateIOPerformance and stored through
		// doSet into the one kept counter, so every caller receives the same object.
		IOPerformanceCounter total = new IOPerformanceCounter();
		for (Object vhostName : VHostSingleton.getVHostNames())
			total.add(((VHost)VHostSingleton.getInstance((String)vhostName)).updateIOPerformance());
		ioPerformance.doSet(total);
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int counterType)
	{
		IOPerformanceCounter total = new IOPerformanceCounter();
		for (Object vhostName : VHostSingleton.getVHostNames())
			total.add(((VHost)VHostSingleton.getInstance((String)vhostName)).updateIOPerformance(counterType));
		// Same summing for one counter type. The index must be 0 to 5.
		ioPerformanceCounters[counterType].doSet(total);
		return ioPerformanceCounters[counterType];
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Tells whether the logging of a context was set up already, and marks it as set up.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false for a name already present, so the first call for a name
			// returns false and every later one returns true. The lock makes that first call
			// unique across threads.
			return !dynamicLogContexts.add(contextName);
		}
	}

	/**
	 * The root of the connection validation chain: the last mask step; a connection is allowed while the licence is in force.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder ci, byte[] data)
		{
			// data is xored in place with a key from MediaStreamBase.sinfo, from key index 1 with
			// wrapping. The answer depends only on ApplicationUtils.isGood, never on counter or
			// ci.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1351 / 197))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[(i + 1) % key.length];
			return ApplicationUtils.isGood();
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder li, byte[] data)
		{
			// Same masking and the same answer as ConnectionValidator. The licence counter and
			// holder don't affect the result.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1351 / 197))).toByteArray();
			for (int i = 0; i < data.length; i++)
				data[i] ^= key[(i + 1) % key.length];
			return ApplicationUtils.isGood();
		}
	}

	/**
	 * Adds the connections of every vhost to the server's counters and licence trackers.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder ci, Date serverDate, long elapsedTime)
		{
			// Each event goes to the all-types counter with a fresh zeroed buffer of
			// ModuleConnect.lc's length, and to the counter for the connection's own type.
			connectionCounter.incrementAccept(ci, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
			connectionCounters[ci.getConnectionType()].incrementAccept(ci, serverDate, elapsedTime);
			// Only accepted connections open a tracked session. Type t uses tracker t + 1, so type
			// 0 uses tracker 1.
			licenseTrackers[ci.getConnectionType() + 1].sessionStart();
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder ci, int rejectedReason, Date serverDate, long elapsedTime)
		{
			connectionCounter.incrementReject(ci, rejectedReason, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
			connectionCounters[ci.getConnectionType()].incrementReject(ci, rejectedReason, serverDate, elapsedTime);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder ci, boolean rejected, Date serverDate, long elapsedTime)
		{
			connectionCounter.decrement(ci, rejected, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
			connectionCounters[ci.getConnectionType()].decrement(ci, rejected, serverDate, elapsedTime);
			// A rejected connection never started a tracked session, so ending only accepted ones
			// keeps the current count balanced.
			if (!rejected)
				licenseTrackers[ci.getConnectionType() + 1].sessionEnd();
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder li, Date serverDate, long elapsedTime)
		{
			// Routed by the reporting counter's licence type to the server counter with the same
			// index, each call with a fresh zeroed buffer of ModuleConnect.lc's length.
			licenseCounters[counter.getLicenseType()].incrementAccept(li, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder li, int rejectedReason, Date serverDate, long elapsedTime)
		{
			licenseCounters[counter.getLicenseType()].incrementReject(li, rejectedReason, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder li, boolean rejected, Date serverDate, long elapsedTime)
		{
			licenseCounters[counter.getLicenseType()].decrement(li, rejected, serverDate, elapsedTime, new byte[ModuleConnect.lc.length]);
		}
	}
}
