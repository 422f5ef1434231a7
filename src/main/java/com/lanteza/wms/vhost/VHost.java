/*
 * Holds the runtime state of one virtual host: connected clients keyed by id, loaded applications
 * keyed by name, network acceptors, I/O sessions, counters, and the stream, reader, writer,
 * streamer and caster configuration lists. The constructor builds counters and helpers; init then
 * loads configuration, from files under the home path or else from the configuration URL, and
 * starts the watchdog, thread pools, idle workers and transport contexts, while shutdown takes
 * them down again. One read-write lock, applicationLock, guards both the clients and the
 * applications maps; most readers copy keys or values under the read lock and act on the copy
 * after releasing it. The watchdog thread calls doWatchdog, which expires idle clients, unloads
 * applications left with no instances and refreshes I/O statistics. The inner notifier and
 * validator classes route connection and license events into the per-vhost counters and add
 * per-vhost limits on top of the server-wide validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost 
{
	/**
	 * Guarded by applicationLock. Entries are added by getClient when it creates a client and by
	 * reparentClient; they are removed by removeClient and by reparentClient on the old vhost.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>(); // key=clientId, value=IClient
	/**
	 * Filled only by getApplication, under the write lock and only when applicationExists confirms
	 * the application; emptied entry by entry through unloadApplication.
	 */
	private Map applications = new HashMap(); // key=appname, value=IApplication

	private ClientID clientIds = new ClientID(100);
	/**
	 * getNextNetConnectionId and getNextMediaCasterId each synchronize on their counter object, so
	 * concurrent callers have their increments serialized.
	 */
	private NetConnectionID netConnectionIds = new NetConnectionID(100);
	private MediaCasterID mediaCasterIds = new MediaCasterID(100);
	
	/**
	 * Milliseconds: checkClientTimeout expires a client once more than this much time has passed
	 * since its last touch, so 90000 allows 90 seconds of silence.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 1000 * 6;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle settings are read in init when idleWorkers is configured and started;
	 * changing them afterwards does not reach workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	
	private int keepAliveTimeout = 2000;
	/**
	 * Read in init: a size of zero or less creates no pool for this vhost, and the pool getters
	 * then hand out the server's pools instead.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	/**
	 * Passed to ioScheduler.init during init, so it must be set before init runs.
	 */
	private int fileIOPoolSize = 20;
	
	/**
	 * Created and started by init and halted by shutdown; shutdown therefore requires init to have
	 * run.
	 */
	private VHostWatchdog watchdog = null;
	
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * Maps each HostPort to a small map holding its acceptor and its handler under two keys; add,
	 * remove and copy operations synchronize on this map.
	 */
	private Map acceptors = new HashMap();
	
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;
	/**
	 * Apart from configuration values, initPlugin stores the optional plugin instance and its
	 * class here, and callPluginMethod looks them up from here.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	
	private String name;

	private NetConnectionConnection netConnectionConnection = null;	
	private MediaCasterConnection mediaCasterConnection = null;	
	
	private List applicationListeners = new ArrayList();
	
	private List acceptorListeners = new ArrayList();
	
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Indexed by counter type, 0 to 5; updateIOPerformance(int) and getIoPerformanceCounter(int)
	 * use the type directly as the index, so any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type 0 to 8; each counter is created with its own index as its type,
	 * which LicenseNotifier relies on when it maps an application counter's type back to the vhost
	 * counter.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Filled in the same constructor loop as ioPerformanceCounters, which runs over that array's
	 * length, so this array must be at least as long; indexed by
	 * ConnectionHolder.getConnectionType in ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[6];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;

	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	/**
	 * Zero or less means no per-vhost limit; ConnectionValidator only applies the limit when it is
	 * greater than zero.
	 */
	private int connectionLimit = 0;
	
	/**
	 * Filled by loadConfigFiles from the tag map configuration and handed out directly by
	 * getMp3TagMap.
	 */
	public Map mp3TagMap = new HashMap();
	
	/**
	 * Protects clients and applications. Several methods take it again while already holding it
	 * (startApplicationInstance holds the write lock and calls getApplication, which takes the
	 * read lock and then the write lock), so the code depends on the lock being reentrant for the
	 * holding thread.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;

	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Resolved from the class path name by setByteArrayOutputStreamBaseClassPath; stays null when
	 * that name cannot be loaded, and getOutputStream then returns null.
	 */
	private Class byteArrayOutputStreamClass = null;

	// RTP
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	
	/**
	 * Shared with the server rather than owned by this vhost; getClient draws ids from it and
	 * removeClient gives them back.
	 */
	private RandomIdGenerator clientIdGenerator = null; 

	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Every access synchronizes on this map; initHTTPStreamerAdapters copies the values under that
	 * lock before calling init on each adapter.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	/**
	 * Filled through addStartupStream while the startup configuration loads, and walked by
	 * startStartupStreams and stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreamsEnabled = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	public VHost(String name)
	{
		// Construction order: connection helpers and idle workers first, then the shared id
		// generator, the output stream class and the counters, and the optional plugin last so
		// that it receives a fully built vhost.
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		
		idleWorkers = new IdleWorkersUtil();
		
		// Requires the Server singleton to exist before any VHost is constructed, because the
		// client id generator is taken from it here.
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// Sets and immediately tries to load the default output stream class; a failure is logged
		// and leaves getOutputStream returning null until another class name is set.
		setByteArrayOutputStreamBaseClassPath(Base64.copyValueOf("", 42 + 33));

		// One loop fills both per-type arrays, giving 6 I/O counters and 6 simple connection
		// counters.
		for(int i=0;i < ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}

		// Each license counter gets its index as its license type and the vhost's license
		// validator, so license checks on these counters pass through
		// LicenseValidator.validateLicense.
		for(int i=0;i < licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		initPlugin();		
	}

	// optional plugin, loaded and initialized by reflection
	private final void initPlugin()
	{
		// Loads a class by name through reflection, creates it with its no-argument constructor
		// and calls its public method that takes an IVHost, passing this vhost. Only after that
		// call succeeds are the instance and its class stored in properties. Any exception, such
		// as the class not being on the class path, is swallowed, so a vhost without the plugin
		// simply has no such properties and later plugin calls do nothing.
		try
		{
			Class wmp = Class.forName(FileChunk.getChars(53 - 12, ""));
			if(wmp != null)
			{
				Object winMedia = wmp.newInstance();
				if(winMedia != null)
				{
					Method wmInitMethod = wmp.getMethod(FileChunk.getChars(304 / 78, ""),new Class[] { IVHost.class });
					if(wmInitMethod != null)
					{
						wmInitMethod.invoke(winMedia, new Object[] { this });
						properties.put(Base64.copyValueOf("", 27 + 32), winMedia);
						properties.put(Base64.copyValueOf("", 127 - 18), wmp);
					}
				}		
			}
		}
		catch(Exception ex)
		{
		}		
	}
	
	// calls a no-argument method of the optional plugin, if it was loaded
	private final void callPluginMethod(String methodName)
	{
		// Looks up a class and an instance in properties and, when both are present, invokes the
		// named public no-argument method on the instance. Every failure, including a missing
		// method or an exception thrown inside the plugin, is swallowed, so callers cannot tell
		// whether the method ran.
		try
		{
			Class winMedia = (Class)properties.get(FileChunk.getChars(113 + 97, ""));
			if(winMedia != null)
			{
				Object winMediaObj = properties.get(Base64.copyValueOf("", 66 + 108));
				if(winMediaObj != null)
				{
					Method wmInitMethod = winMedia.getMethod(methodName,new Class[] {});
					if(wmInitMethod != null)
					{
						wmInitMethod.invoke(winMediaObj, new Object[] { });
					}
				}		
			}
		}
		catch(Exception ex)
		{

		}
	}

	/**
	 * Forwards to callPluginMethod with a fixed method name; init calls this as its last step.
	 */
	public void initWinMedia()
	{
		callPluginMethod(Base64.copyValueOf("", 81 - 38));
	}

	/**
	 * Forwards to callPluginMethod with a fixed method name; nothing happens if the plugin was not
	 * loaded.
	 */
	public void startWinMedia()
	{
		callPluginMethod(Base64.copyValueOf("", 31 * 9));
	}

	/**
	 * Forwards to callPluginMethod with a fixed method name; nothing happens if the plugin was not
	 * loaded.
	 */
	public void stopWinMedia()
	{
		callPluginMethod(Base64.copyValueOf("", 19 * 29));
	}
	
	/**
	 * Stores the server whose validators ConnectionValidator and LicenseValidator cast to Server
	 * and consult, so it must be set before any connection or license is validated.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	@NoMBean
	public void init(String path)
	{
		// The home path must be set first, because loadConfigFiles and initLogging build every
		// local path from it.
		this.homePath = normalizeHomePath(path);

		// Configuration is loaded before any of the sizes, frequencies and counts below are read,
		// so values applied to this vhost while loading take effect in the pools and workers
		// created next.
		loadConfigFiles();
			
		initLogging();
		
		// Runs every 500 and is a daemon thread, so it does not keep the JVM alive on its own;
		// shutdown halts it.
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(FileChunk.getChars(5 * 43, ""));
		watchdog.setDaemon(true);
		watchdog.start();

		ioScheduler.init(fileIOPoolSize);
		
		// With a size of zero or less no local pool is created and getTransportThreadPool falls
		// back to the server's pool; the same holds for the handler pool below.
		if(coreTransportPoolSize > 0) 
		{
			transportThreadPool = new ThreadPool(this, Base64.copyValueOf("", 13 * 59)+name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if(coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, FileChunk.getChars(9 * 7, "")+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle workers are configured from the current field values and then started; later
		// setter calls do not reconfigure them.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// The UDP transport is initialized before the RTP context, and the RTP configuration was
		// already loaded into rtpContext by loadConfigFiles.
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();
		
		initWinMedia();
	}
	
	/**
	 * Returns true if the home path is the server home path (never for a URL based configuration)
	 *
	 */
	public boolean isHomePathAppPath()
	{
		// A URL based configuration never counts as sharing the server home. Otherwise File.equals
		// compares abstract path names rather than resolved locations, so the same directory
		// written two different ways compares unequal. Requires init to have set homePath.
		if(Bootstrap.isServerURLConfig())
			return false;
		String appPath = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(appPath));
	}
	
	/**
	 * Initializes logging for this vhost from a local configuration file or the configuration URL.
     * 
	 */
	private final void initLogging()
	{
		// When the vhost home is the server home, nothing is done and the logging set up for the
		// server stays in force. A local logging file wins over the configuration URL; when
		// neither exists, logging is left unchanged and nothing is reported.
		if(!isHomePathAppPath())
		{
			String loggingConfigPath = homePath+File.separatorChar+FileChunk.getChars(401 / 102, "")+File.separatorChar+Base64.copyValueOf("", 431 / 95);
			if(new File(loggingConfigPath).exists()) 
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(loggingConfigPath), this);
			else
			{
				String configURL = Bootstrap.getConfigURL();
				if(configURL != null)
				{
					// Query parameters carry the vhost name, URL-encoded, and the identifier of
					// the configuration being requested, and are appended to the configuration
					// URL.
					String u = Base64.copyValueOf("", 84 + 53)+
							URLUtils.encodeValue(getName())+FileChunk.getChars(685 / 127, "")+
							URLUtils.encodeValue(FileChunk.getChars(17 * 7, ""));

					WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), u), this);
				}
			}
		}
	}

	/**
	 * Shuts down the RTP and HTTP streamer contexts, kills all clients and unloads all applications.
	 */
	public void shutdown()
	{
		// Stops the RTP and HTTP streamer contexts and the idle workers first so they stop feeding
		// work, then kills every client and force-unloads every application under the write lock,
		// and finally halts the watchdog and terminates the pools and the I/O scheduler. Requires
		// init to have run; afterwards getIOScheduler returns null and the pool getters fall back
		// to the server's pools.
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();
		try
		{
			// Client ids are copied out first because killClient ends in removeClient, which
			// removes entries from clients while this loop runs.
			list.addAll(clients.keySet());
			Integer clientId = null;
			Iterator<Integer> clientIds = list.iterator();
			while(clientIds.hasNext())
			{
				clientId = clientIds.next();
				killClient(clientId.intValue());
			}
			list.clear();

			String appName = null;
		
			// Application names are copied into a separate list because unloadApplication removes
			// entries from applications, and removing them while iterating the key set would throw
			// ConcurrentModificationException.
			Iterator<String> iter = applications.keySet().iterator();
			while(iter.hasNext())
			{
				appName = iter.next();
				list.add(new String(appName));
			}
			
			Iterator<String> appNames = list.iterator();
			while(appNames.hasNext())
			{
				appName = appNames.next();
				IApplication app = getApplication(appName);
				// The logging context is cleared before and after each unload so log lines from
				// one application are not attributed to the next.
				VHostUtils.clearLoggingContext();
				if(app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch(Exception ex)
		{
			// Any exception stops the client and application loops at that point, but the finally
			// block still releases the lock and the remaining shutdown steps still run.
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", -13 - 19)+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchdog.halt();
		
		if(transportThreadPool != null) 
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if(handlerThreadPool != null) 
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		if(ioScheduler != null)
			ioScheduler.terminate();

		ioScheduler = null;
		
	}

	/**
	 * Shuts down all instances of the named application, then unloads the application.
	 * 
	 * @param name : string id for the application you are shutting down
	 */
	public void shutdownApplication(String name)
	{
		// Shuts each instance of the named application down by name and then unloads the
		// application without forcing instances, all while holding the write lock;
		// unloadApplication takes the same lock again. An unknown name does nothing, and the
		// loaded object must be an Application.
		applicationLock.writeLock().lock();
		try
		{
			Application app = (Application)applications.get(name);
			if(app != null)
			{
				List instNames = app.getAppInstanceNames();
				String instName = null;
				Iterator iter = instNames.iterator();
				while(iter.hasNext())
				{
					instName = (String)iter.next();
					app.shutdownAppInstance(instName);
				}
				
				unloadApplication(app,false);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 52 + 55)+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Starts up the default IApplicationInstance of the application.
	 * 
	 * @param appName name of the application to start up
	 */
	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	/**
	 * Starts up an IApplicationInstance of appName named appInstName.
	 * 
	 * @param appName name of the application to start
	 * @param appInstName name of the instance to add to the application
	 */
	public boolean startApplicationInstance(String appName, String appInstName)
	{
		// Null names are replaced by defaults. getApplication may create the application when its
		// folder exists; the result is true only when getAppInstance returns an instance. An empty
		// application name gives false because getApplication returns null for it, and any
		// exception is logged and also gives false.
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = FileChunk.getChars(103 - 47, "");
			if(appInstName == null)
				appInstName = FileChunk.getChars(-61 - -2, "");
			
			IApplication app = getApplication(appName);
			if(app != null)
			{
				IApplicationInstance appInst = app.getAppInstance(appInstName);
				if(appInst != null)
					result = true;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 8 + 21)+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * touches the default IApplicationInstance of appName
	 * 
	 * @param appName : String name of application
	 */
	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	/**
	 * touches appName/appInstName IApplicationInstance
	 * 
	 * @param appName : String name of application
	 * @param appInstName : String name of application instance
	 * 
	 */
	public boolean touchApplicationInstance(String appName, String appInstName)
	{
		// Same lookup as startApplicationInstance, but also calls touch() on the instance; returns
		// false when the application or instance cannot be obtained or an exception occurs.
		boolean result = false;
		applicationLock.writeLock().lock();
		try
		{
			if(appName == null)
				appName = Base64.copyValueOf("", 13 * 41);
			if(appInstName == null)
				appInstName = FileChunk.getChars(68 + 67, "");
			
			IApplication app = getApplication(appName);
			if(app != null)
			{
				IApplicationInstance appInst = app.getAppInstance(appInstName);
				if(appInst != null)
				{
					appInst.touch();
					result = true;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(45 - 22, "")+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return result;
	}
	
	/**
	 * Returns a List of application names from the applications folder
	 * 
	 * @return list of application names
	 */
	public List getApplicationFolderNames()
	{
		// Combines local directory names under the home path's applications folder with the names
		// the configuration URL reports, local ones first. Duplicates are not removed, so a name
		// known both locally and remotely appears twice. createApplication and removeApplication
		// use this list to decide whether a name is taken.
		List list = new ArrayList();
		
		String appDir = getHomePath()+FileChunk.getChars(13 * 61, "");
		File appDirFile = new File(appDir);
		if(appDirFile.exists())
		{
			File[] appsDir = appDirFile.listFiles();
			for(int i=0;i<appsDir.length;i++)
			{
				File f = appsDir[i];
				if(!f.getName().startsWith(""))
				{
					if(f.exists() && f.isDirectory())
					{
						list.add(f.getName());
					}
				}
			}
		}
		
		String configURL = Bootstrap.getConfigURL(); 
		if(configURL != null)
		{
			String u = Base64.copyValueOf("", 25 * 19)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(579 / 102, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", -30 - -3));
			List cloudList = VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),u));
			list.addAll(cloudList);
		}
		
		return list;
	}

	/**
	 * Returns a list of application names from the current application collection
	 * 
	 * @return list of application names
	 */
	public List getApplicationNames()
	{
		// Returns a snapshot taken under the read lock, so applications loaded or unloaded later
		// do not change the caller's list.
		List list = new ArrayList();

		applicationLock.readLock().lock();

		try
		{
			list.addAll(this.applications.keySet());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(5 + 54, "")+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return list;
	}
	
	/**
	 * Before shutdown, the application's I/O figures are passed into the vhost-wide counter, so
	 * that counter still covers the application's traffic after it is gone. The shutdown itself
	 * runs before this method takes the write lock, although callers such as shutdownApplication
	 * already hold it. Listeners hear of the destruction only after the map entry has been
	 * removed. Requires the application to be an Application.
	 */
	private final void unloadApplication(IApplication app, boolean forceShutdownInstances)
	{
		// need to cast down so that we can access the internal addIOPerformance method
		((Application)app).addIOPerformance(ioPerformance);

		app.shutdown(forceShutdownInstances);

		applicationLock.writeLock().lock();
		try
		{
			String applicationName = app.getName();
			applications.remove(applicationName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 121 + 83)+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		notifyApplicationDestroy(app);
	}

	/**
	 * Returns the path unchanged; init stores whatever path it was given.
	 */
	private final String normalizeHomePath(String path)
	{
		return path;
	}

	/**
	 * Returns the String value of the named property
	 * @param propertyName name of the property
	 * @return value of the property
	 */
	public String getProperty(String propertyName)
	{
		return properties.getPropertyStr(propertyName);
	}
	
	private final void loadConfigFiles()
	{
	   	String vhostURL = Bootstrap.getConfigURL();

	   	String streamTypesPath = homePath+File.separatorChar+Base64.copyValueOf("", -19 - -21)+File.separatorChar+Base64.copyValueOf("", 23 * 55);
	   	if(new File(streamTypesPath).exists()) 
	   		StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamTypesPath));
		else if(vhostURL != null)
		{
			String u = FileChunk.getChars(1119 / 211, "")+
					URLUtils.encodeValue(getName())+FileChunk.getChars(-23 - 56, "")+
					URLUtils.encodeValue(FileChunk.getChars(70 + 57, ""));

			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
		{
		   	// The stream type list stays as constructed, and loading carries on with the other
		   	// kinds.
		   	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(21 * 19, "")+streamTypesPath);
		}		
		
		String mediaReadersPath = homePath+File.separatorChar+FileChunk.getChars(-8 - -51, "")+File.separatorChar+Base64.copyValueOf("", 70 + 104);
		if(new File(mediaReadersPath).exists()) 
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 105 - 27)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(61 + 38, "")+
					URLUtils.encodeValue(FileChunk.getChars(-40 - 21, ""));
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 49 * 7)+mediaReadersPath);

		String mediaWritersPath = homePath+File.separatorChar+FileChunk.getChars(10 + 113, "")+File.separatorChar+FileChunk.getChars(734 / 241, "");
		if(new File(mediaWritersPath).exists()) 
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersPath));
		else if(vhostURL != null)
		{
			String u = FileChunk.getChars(55 * 25, "")+
					URLUtils.encodeValue(getName())+FileChunk.getChars(1045 / 156, "")+
					URLUtils.encodeValue(FileChunk.getChars(43 * 35, ""));
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 83 - 54)+mediaWritersPath);

		String tagMapPath = homePath+File.separatorChar+FileChunk.getChars(45 * 31, "")+File.separatorChar+Base64.copyValueOf("", 13 * 17);
		if(new File(tagMapPath).exists()) 
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(tagMapPath));
		else if(vhostURL != null)
		{
			String u = FileChunk.getChars(95 - 65, "")+
					URLUtils.encodeValue(getName())+Base64.copyValueOf("", 25 * 45)+
					URLUtils.encodeValue(FileChunk.getChars(1509 / 237, ""));
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 1 + 74)+tagMapPath);
		
		String httpStreamersPath = homePath+File.separatorChar+Base64.copyValueOf("", 9 * 11)+File.separatorChar+Base64.copyValueOf("", 633 / 114);
		if(new File(httpStreamersPath).exists()) 
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 100 + 29)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(79 - 25, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", -41 - 56));

			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 22 - 7)+httpStreamersPath);

		String streamPacketizersPath = homePath+File.separatorChar+FileChunk.getChars(114 - 5, "")+File.separatorChar+FileChunk.getChars(20 - 59, "");
		if(new File(streamPacketizersPath).exists()) 
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(streamPacketizersPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", -51 - 50)+
					URLUtils.encodeValue(getName())+Base64.copyValueOf("", 39 * 63)+
					URLUtils.encodeValue(Base64.copyValueOf("", 48 - 61));

			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 15 * 63)+streamPacketizersPath);

		// Unlike most kinds, a missing transcoder configuration with no configuration URL is not
		// reported.
		String streamTranscodersPath = homePath+File.separatorChar+Base64.copyValueOf("", 7 * 29)+File.separatorChar+Base64.copyValueOf("", 62 - 30);
		if(new File(streamTranscodersPath).exists()) 
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(streamTranscodersPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 1140 / 167)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(93 + 98, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", 25 * 3));

			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}

		// Like the transcoder configuration, a missing DVR configuration with no configuration URL
		// is not reported.
		String dvrPath = homePath+File.separatorChar+Base64.copyValueOf("", 41 * 33)+File.separatorChar+Base64.copyValueOf("", 1 + 29);
		if(new File(dvrPath).exists()) 
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 676 / 127)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(628 / 128, "")+
					URLUtils.encodeValue(FileChunk.getChars(509 / 134, ""));

			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}

		// The vhost configuration itself is given this VHost, so settings it applies are in place
		// before init goes on to create the pools, workers and watchdog.
		String configPath = homePath+File.separatorChar+Base64.copyValueOf("", -42 + 88)+File.separatorChar+FileChunk.getChars(72 - 28, "");
		if(new File(configPath).exists()) 
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 468 / 97)+
					URLUtils.encodeValue(getName())+Base64.copyValueOf("", -18 - 7)+
					URLUtils.encodeValue(Base64.copyValueOf("", 33 * 13));

			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(57 * 31, "")+configPath);

		String mediaCasterPath = homePath+File.separatorChar+FileChunk.getChars(21 + 57, "")+File.separatorChar+FileChunk.getChars(1 + 93, "");
		if(new File(mediaCasterPath).exists()) 
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", 94 - 10)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(61 * 41, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", 1201 / 172));

			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(39 + 55, "")+mediaCasterPath);

		// RTP settings go into rtpContext, which init only starts after all of this loading has
		// finished.
		String rtpPath = homePath+File.separatorChar+FileChunk.getChars(1095 / 173, "")+File.separatorChar+Base64.copyValueOf("", 43 - -12);
		if(new File(rtpPath).exists()) 
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", -66 - 24)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(718 / 185, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", 79 - 31));

			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 801 / 201)+rtpPath);

		String authenticationPath = homePath+File.separatorChar+FileChunk.getChars(-17 - 3, "")+File.separatorChar+Base64.copyValueOf("", 35 + 91);
		if(new File(authenticationPath).exists()) 
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", -61 + 94)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(1123 / 170, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", 3 * 37));

			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", -12 - -14)+authenticationPath);
		
		// Startup streams are only recorded here through addStartupStream; startStartupStreams is
		// what actually starts them.
		String startupPath = homePath+File.separatorChar+Base64.copyValueOf("", 65 + 101)+File.separatorChar+FileChunk.getChars(27 + 20, "");
		if(new File(startupPath).exists()) 
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupPath));
		else if(vhostURL != null)
		{
			String u = Base64.copyValueOf("", -66 - -28)+
					URLUtils.encodeValue(getName())+FileChunk.getChars(65 - 17, "")+
					URLUtils.encodeValue(FileChunk.getChars(714 / 229, ""));

			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(vhostURL, u));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-4 - -31, "")+startupPath);

		// Runs last so that every adapter registered through putHTTPStreamerAdapter while the
		// configurations above were loading gets initialized.
		this.initHTTPStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	/**
	 * Returns a unique id for the NetConnection instance
	 * 
	 * @return net connection ID
	 */
	public int getNextNetConnectionId()
	{
		// Synchronizing on the counter keeps two threads from receiving an id from the same
		// increment.
		synchronized(netConnectionIds)
		{
			return netConnectionIds.incNetConnectionID();
		}
	}
	
	/**
	 * Returns a unique id for the MediaCaster instance
	 * 
	 * @return media caster ID
	 */
	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIds)
		{
			return mediaCasterIds.incMediaCasterID();
		}
	}
	
	/**
	 * Returns an IClient, that can optionally be created if it doesn't already exist.
	 * @param clientId ID of the IClient
	 * @param createNew create a new IClient with the ID
	 * @return the specified client or null if it doesn't exist
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createNew)
	{
		// A clientId of -1 requests a new client: with createNew the id comes from the shared
		// generator before the lock is taken and the new Client is stored under the write lock;
		// without createNew the result is null. Any other id is looked up under the read lock and
		// gives null when it is not registered.
		IClient client = null;
		if(clientId == -1)
		{

			if(createNew)
			{
				int newClientId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, newClientId);
					clients.put(new Integer(newClientId), client);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(1228 / 246, "")+ex.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = clients.get(new Integer(clientId)); 
			applicationLock.readLock().unlock();
		}
		
		return client;
	}
	
	/**
	 * The reparentClient method is used to move a client from one Vhost to another
	 * 
	 * @param client
	 * 
	 * client parameter is the IClient to reparent
	 */
	@NoMBean

	public void reparentClient(IClient client)
	{
		// Removes the client from its old vhost under that vhost's lock, releases that lock, and
		// only then takes this vhost's lock to reparent and store it, so the two locks are never
		// held together. Between the two steps the client is in neither map and getClient returns
		// null for it on both vhosts. The client keeps its id, which is not returned to the
		// generator.
		VHost oldVHost = (VHost)client.getVHost();
		
		oldVHost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVHost.clients.remove(new Integer(clientId));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(788 / 128, "")+ex.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clients.put(new Integer(clientId), client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(1053 / 198, "")+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}
	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Visits a snapshot of the loaded application names. Each application first runs its own
	 * watchdog outside the lock, then the instance count check and the unload happen in one hold
	 * of the write lock, so nothing else that takes this lock can run between the check and the
	 * removal.
	 */
	private final void shutdownIdleApplications()
	{
		String appName = null;
		
		applicationLock.readLock().lock();
		List applicationNames = new ArrayList(this.applications.keySet());
		applicationLock.readLock().unlock();
		
		Iterator it = applicationNames.iterator();
		while(it.hasNext())
		{
			appName = (String)it.next();
			Application app = (Application)getApplication(appName);
			if(app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock appLock = getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					if(app.getInstanceCount() == 0)
						unloadApplication(app,false);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(79 + 88, "")+ex.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		applicationNames.clear();
	}

	@NoMBean
	public void doWatchdog()
	{
		// Each step has its own try block, so a failure in one is logged and the following steps
		// still run. Client timeouts come first, so clients killed here have already been removed
		// before idle applications are checked in the same pass. debug is a local constant set to
		// false, which turns the trace lines off.
		boolean debug = false;
		
		try
		{
			if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(57 - 53, ""));
			checkClientTimeout();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(1145 / 166, "")+ex.toString());
		}
		
		try
		{
			if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 51 - 26));
			shutdownIdleApplications();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(13 * 45, "")+ex.toString());
		}

		try
		{
			if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 17 * 53));
			updateApplicationIOPerformance();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-57 - 50, "")+ex.toString());
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 509 / 136)+ex.toString());
		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 27 * 37)+ex.toString());
		}
	}
	
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		// The application list is copied under the read lock and each application is updated after
		// the lock is released, so a slow update does not block loading or unloading. Every value
		// must be an Application because of the cast.
		boolean debug = false;
		applicationLock.readLock().lock();
		List apps = new ArrayList(this.applications.values());
		applicationLock.readLock().unlock();
		if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.copyValueOf("", 23 * 37)+apps.size());
		Application app = null;
		Iterator it = apps.iterator();
		while(it.hasNext())
		{
			app = (Application)it.next();
			if(debug)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(35 - 28, "")+app.getName());
			app.updateIOPerformance();
		}
	}
	
	@NoMBean
	public void checkClientTimeout()
	{
		// Works in two passes: first it collects expired ids, then it kills them, so no client is
		// killed while the id list is still being scanned. The lock is held only around individual
		// map reads, and a client removed in the meantime shows up as null and is skipped.
		long curTime = System.currentTimeMillis();
		List expiredClientIds = null;
		
		// build a list of expired clients.
		Integer clientId = null;
		long touch = 0;
		List clientIds = new ArrayList();
		
		applicationLock.readLock().lock();
		clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		
		Iterator iter = clientIds.iterator();
		while(iter.hasNext() )
		{
			clientId = (Integer)iter.next();
			applicationLock.readLock().lock();
			IClient client = clients.get(clientId);
			applicationLock.readLock().unlock();
			
			if(client != null)
			{
				touch = ((Client)client).getTouch();
				// A client expires only when it has no queued I/O, has been touched at least once,
				// and more than clientTimeout ms have passed. With a timeout of 90000 and a touch
				// at 1,000,000, the time 1,095,000 gives 95000, so the client expires; 1,090,000
				// gives exactly 90000, which is not greater, so it survives.
				if((((Client)client).isWaitingForIO() == false && touch > 0) && (curTime - touch) > this.clientTimeout) // we timeout clients unless theres a queued write request or touch==0
				{
					if(expiredClientIds == null)
						expiredClientIds = new ArrayList();

					expiredClientIds.add(clientId);
				}
				else if(touch == 0)
				{
					((Client)client).touch();
				}
			}
		}
		
		// nuking expired clients here.
		if(expiredClientIds != null)
		{
			Iterator iterator = expiredClientIds.iterator();
			while(iterator.hasNext())
			{
				Integer expiredId = (Integer)iterator.next();
				int id = expiredId.intValue();
				
				applicationLock.readLock().lock();
				Client client = (Client)clients.get(expiredId);
				applicationLock.readLock().unlock();

				try
				{
					// Setting the client's thread context first lets the log line and the shutdown
					// work be attributed to that client; failures are ignored so the kill still
					// happens.
					if(client != null)
						client.setThreadContext();
				}
				catch(Exception ex){ /* nothing */}
				
				WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(27 * 51, "")+id+FileChunk.getChars(54 + 12, ""), Base64.copyValueOf("", 53 + 36), "", 401, id+"");
				killClient(id);
				
				try
				{
					// Clears the per-thread state after each kill so it does not carry over to the
					// next expired client.
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception ex){ /* nothing */}


			}
		}
	}

	public void killRTSPSession(String sessionId)
	{
		// Scans the registered sessions for one whose session info carries the given RTSP session
		// id and closes only the first match. Sessions without info or without an RTSP id are
		// skipped; with no match only a debug line is logged. Exceptions are logged, not thrown.
		try
		{
			IoSession sess = null;
			List sessions = sessionMap.getSessions();
			Iterator<IoSession> iterator = sessions.iterator();
			while(iterator.hasNext())
			{
				IoSession s = iterator.next();
				
				RtmpSessionInfo info = (RtmpSessionInfo)s.getAttribute(Base64.copyValueOf("", 460 / 83));
				if(info == null)
					continue;
				
			    String id = info.getRTSPSessionId();
			    if(id == null)
			    	continue;
			    
			    if(id.equals(sessionId))
			    {
			    	sess = s;
			        break;
			    }
			}
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 29 - 13)+sessionId);
			if(sess != null)
				sess.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 1241 / 247)+ex.toString());		
		}
	}

	/**
	 * Disconnects an IClient
	 * @param clientId the id of the client to disconnect
	 */
	public void killClient(int clientId)
	{
		// First collects every session whose session info names this client id, then closes each
		// and removes it from the session map, so no removal happens during the scan. removeClient
		// runs even when no session matched, and every step swallows its own exceptions, so one
		// failure does not stop the rest.
		Iterator iterator = sessionMap.getSessions().iterator();
		
		List sessionsToClose = new ArrayList();
		while(iterator.hasNext())
		{
			IoSession sess = (IoSession)iterator.next();
			
			RtmpSessionInfo info = (RtmpSessionInfo)sess.getAttribute(FileChunk.getChars(13 * 7, ""));
			if(info == null)
				continue;
		    
			if(info.getClientId() == clientId)
				sessionsToClose.add(sess);
		}
		
		iterator = sessionsToClose.iterator();
		while(iterator.hasNext())
		{
			IoSession sess = (IoSession)iterator.next();
			
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(95 + 47, "")+clientId+"");
			try
			{
				sess.close();
			}
			catch(Exception ex){ /* nothing */}

			try
			{
				removeSession(sess);
			}
			catch(Exception ex){ /* nothing */}
		}		

		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(142 / 35, "")+clientId+""+sessionsToClose.size()+"");

		try
		{
			removeClient(clientId);
		}
		catch(Exception ex){ /* nothing */}
	
	}
	
	/**
	 * Removes an IClient from the list and shuts it down.
	 * @param clientId  ID of client to remove
	 */
	public void removeClient(int clientId)
	{
		// The map entry is removed under the write lock. The id is released to the shared
		// generator even when no client was registered under it, and the client is shut down only
		// after the lock has been released.
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clients.remove(new Integer(clientId));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(46 + 7, "")+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(clientId);
		
		if(client != null)
			((Client)client).shutdownClientInternal();
	}
	
	/**
	 * Returns a count of the number of connected clients for the VHost 
	 * @return client count
	 */
	public int getClientCount()
	{
		// The lock is held just long enough to read the size, so the count may already be stale
		// when it is returned.
		int count = 0;
		applicationLock.readLock().lock();
		count = clients.size();
		applicationLock.readLock().unlock();
		
		return count;
	}
	
	/**
	 * Returns true if the specified application is currently loaded. 
	 * @param appName name of the application to look for
	 * @return true if the application is in memory
	 */
	public boolean isApplicationLoaded(String appName)
	{
		// An empty name always gives false; a null name throws NullPointerException from length().
		if(appName.length() == 0) 
			return false;
		
		boolean result = false;
		applicationLock.readLock().lock();
		try
		{
			result = applications.containsKey(appName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(41 * 19, "")+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return result;
	}
	
	/**
	 * Returns the specified application matching the appName. If the application can't be found in memory it will create a new applicationn object and return that reference.
	 * @param appName String application name
	 * @return the specified application
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		// Looks the application up under the read lock, and on a miss takes the write lock and
		// checks again before creating it, so two threads cannot both create and register the same
		// application. It creates one only when applicationExists confirms it, wires one
		// ConnectionNotifier and one LicenseNotifier per license type into the new application's
		// counters, and notifies listeners while still holding the write lock. Returns null for an
		// empty name or an unknown application.
		IApplication app = null;

		if(appName.length() == 0) 
			return null;
		
		applicationLock.readLock().lock();
		try
		{
			app = (IApplication)applications.get(appName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 23 * 55));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(app == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				// make sure another thread didnt sneak in and create the app right here.
				app = (IApplication)applications.get(appName);
				if(app == null)
				{
					if(applicationExists(appName))
					{
						app = new Application(appName, this);
						applications.put(appName, app);
						WMSLoggerFactory.initContextLogging(app);
						ConnectionNotifier cn = new ConnectionNotifier(this);
						app.getConnectionCounter().addConnectionListener(cn);
						
						// One notifier per license type, so each of the application's license
						// counters reports into the vhost counter of the same type.
						for(int i=0;i < licenseCounters.length;i++)
						{
							LicenseNotifier ln = new LicenseNotifier(this);
							((Application)app).getLicenseCounter(i).addLicenseListener(ln);
						}
						
						notifyApplicationCreate(app);
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-34 - -14, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return app;
	}

   /**
	 * Returns true if the specified application exists.
    * 
    * @param name name of the application to look for
    * @return true if the application exists
    */
	public boolean applicationExists(String name)
	{
		// A local directory under the home path's applications folder counts first; only when
		// there is none and a configuration URL is set is the remote configuration asked, with the
		// vhost name, a configuration identifier and the application name in the query.
		String appPath = getHomePath()+Base64.copyValueOf("", 23 * 7)+name;
		File f = new File(appPath);
		boolean result = f.exists() && f.isDirectory();
		if(result == false && Bootstrap.getConfigURL() != null)
		{
			String u = FileChunk.getChars(45 * 35, "")+
					URLUtils.encodeValue(getName())+FileChunk.getChars(-49 - -47, "")+
					URLUtils.encodeValue(Base64.copyValueOf("", 62 - -41))+FileChunk.getChars(1251 / 183, "")+name;

			result = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), u));
		}
	
		return result;
	}
	
	/**
	 * Returns the home path of this VHost.
	 * 
	 * @return the home path
	 */
	public String getHomePath()
	{
		return homePath;
	}

	/**
	 * Returns the properties of this VHost
	 * @return WMSProperties of this VHost
	 */
	@NoMBean
   public WMSProperties getProperties()
	{
		return properties;
	}
	
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}
	
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}
	
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}
	
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}
	
	/**
	 * Set the client timeout in milliseconds
	 * @param timeout the number of milliseconds since the last touch after which a client times out
	 */
	public void setClientTimeout(int timeout)
	{
		// checkClientTimeout reads this value on every watchdog pass, so a change applies from the
		// next pass.
		clientTimeout = timeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}
	
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the server's pool when this vhost created none (size zero or less) or after
	 * shutdown has cleared it.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}
	
	/**
	 * Same fallback as the transport pool; getThreadPool also resolves to this handler pool.
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	/**
	 * Returns the name of this VHost
	 * 
	 * @return vhost name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the admin interface HostPort of this VHost
	 * @return admin interface HostPort
	 */
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return this.adminInterfaceHostPort;
	}

	/**
	 * Sets the admin interface HostPort of this VHost
	 * 
	 * @param hostPort : HostPort Object to associate with this vhost
	 */
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}

	/**
	 * Adds an acceptor to the VHost
	 * 
	 * @param hostPort the HostPort the acceptor is registered for
	 * @param acceptor the Acceptor to bind to this host:port
	 * @param handler the handler stored together with the acceptor
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		// The acceptor and handler are stored under two keys of a fresh entry map; closeHostPort
		// later reads the acceptor back by key. Registering a HostPort that already has an entry
		// replaces the old entry without a destroy notification. Listeners are called while the
		// acceptors monitor is held.
		synchronized(acceptors)
		{
			Map entry = new HashMap();
			entry.put(Base64.copyValueOf("", 999 / 253), acceptor);
			entry.put(FileChunk.getChars(214 / 47, ""), handler);
			acceptors.put(hostPort, entry);
			
			notifyAcceptorCreate(hostPort, entry);
		}
	}
	
	/**
	 * Removes an acceptor from the VHost 
	 * @param hostPort the HostPort object to remove
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		// When the HostPort was not registered, the entry is null and listeners are still
		// notified, receiving null.
		synchronized(acceptors)
		{
			Map entry = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, entry);
		}
	}
	
	/**
	 * Returns a copy of the Map of all acceptors registered by this VHost
	 * @return the current map of acceptors
	 */

	@NoMBean
	public Map getAcceptors()
	{
		// Returns a shallow copy, so callers such as unbindAllHostPorts can iterate while
		// acceptors are added or removed; the entry maps inside are shared, not copied.
		synchronized(acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	/**
	 * Adds an idle worker listener to the VHost. 
	 * @param notify the listener to register
	 */
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify notify)
	{
		// Delegates to the idle workers created in the constructor, so listeners can be added
		// before init starts them.
		idleWorkers.addIdleWorkerListener(notify);
	}
	
	/**
	 * Removes an idle worker listener from the current list
	 * @param notify previously registered listener
	 */
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify notify)
	{
		idleWorkers.removeIdleWorkerListener(notify);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		// Session bookkeeping is delegated to sessionMap; killClient and killRTSPSession find
		// sessions through getSessions on the same map.
		sessionMap.addSession(session);
	}
	
	/**
	 * Registers a client with the VHost associated with an IoSession object.
	 * @param session the io session to map to the client ID
	 * @param clientId the client to map the IoSession to
	 * @param client the client
	 */
	
	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		// Records which client a session belongs to; killClient itself reads the client id from
		// the session's session info attribute.
		sessionMap.notifySessionOpen(session, clientId, client);
	}
	
	/**
	 * Removes an IoSession from the list
	 * @param session the previously registered session
	 */
	
	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	/**
	 * Returns a List of all current IoSession objects registered
	 * @return list of current IoSession objects contained in the VHost
	 */
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}
	
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
		
	/**
	 * Returns the current NetConnectionConnection for the VHost 
	 * @return NetConnectionConnection current NetConnection object
	 */
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount  = netConnectionProcessorCount;
	}
	
	/**
	 * Adds an IApplicationNotify listener to the VHost 
	 * @param notify the listener to be registered
	 */
	@NoMBean
	public void addApplicationListener(IApplicationNotify notify)
	{
		// Add and remove synchronize on the list, and the notify methods copy it under the same
		// monitor.
		synchronized(applicationListeners)
		{
			applicationListeners.add(notify);
		}
	}

	/**
	 * Removes an IApplicationNotify listener from the VHost
	 * @param notify that had previously been added
	 */
	@NoMBean
	public void removeApplicationListener(IApplicationNotify notify)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(notify);
		}
	}
	
	/**
	 * Notifies each listener that application has been created.
	 * @param app the instance of the IApplication that has just been created
	 */
	
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		// Listeners are called on a copy taken under the monitor and outside it, so a listener may
		// add or remove listeners from its callback without a ConcurrentModificationException. A
		// listener that throws stops the remaining listeners from being called.
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(this.applicationListeners);
		}
		
		Iterator iter = listeners.iterator();
		IApplicationNotify listener = null;
		while(iter.hasNext())
		{
			listener = (IApplicationNotify)iter.next();
			listener.onApplicationCreate(app);
		}		
	}

	/**
	 * Notifies each listener that application has been destroyed.
	 * @param app the instance of the IApplication that is being destroyed.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		// Same copy-then-call pattern as notifyApplicationCreate; unloadApplication calls this
		// after the application has left the map.
		ArrayList listeners = null;
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(this.applicationListeners);
		}
		
		Iterator iter = listeners.iterator();
		IApplicationNotify listener = null;
		while(iter.hasNext())
		{
			listener = (IApplicationNotify)iter.next();
			listener.onApplicationDestroy(app);
		}		
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify notify)
	{
		// Same synchronization rule as the application listener list.
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(notify);
		}
	}
	
	/**
	 * Removes an IAcceptorNotify listener.
	 * @param notify a previously registered listener of an IAcceptor
	 */
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify notify)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(notify);
		}
	}
	
	/**
	 * Triggers the onAcceptorCreate method on each registered listener
	 * @param hostPort the HostPort object associated with the acceptor
	 * @param acceptor the map containing an acceptor and handler to pass to each IAcceptorNotify listener
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
	{
		// Copies the listeners under the monitor and calls them outside it; addAcceptor calls this
		// while holding the acceptors monitor.
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(this.acceptorListeners);
		}
		
		Iterator iter = listeners.iterator();
		IAcceptorNotify listener = null;
		while(iter.hasNext())
		{
			listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorCreate(hostPort, acceptor);
		}		
	}

	/**
	 * Triggers the onAcceptorDestroy method on each registered listener.
	 * @param hostPort the HostPort object associated with the acceptor
	 * @param acceptor the map containing the removed acceptor and handler
	 */
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
		// Called from removeAcceptor with the entry that was removed, which is null when none was
		// registered.
		ArrayList listeners = null;
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(this.acceptorListeners);
		}
		
		Iterator iter = listeners.iterator();
		IAcceptorNotify listener = null;
		while(iter.hasNext())
		{
			listener = (IAcceptorNotify)iter.next();
			listener.onAcceptorDestroy(hostPort, acceptor);
		}		
	}
	
	/**
	 * Returns the IOScheduler of this VHost
	 * @return the current IOScheduler 
	 */
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Returns an IOPerformance object that contains aggregate read/write I/O throughput stats for all connections within the VHost. 
	 * @return ioPerformance object for the VHost
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		// Copies the application list under the read lock and, outside the lock, passes the
		// vhost-wide counter to each application's addIOPerformance before returning that counter.
		// If copying fails, the error is logged and the counter is returned without being passed
		// to any application.
		List apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applications.values());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 4 + 108)+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(apps != null)
		{
			Iterator iter = apps.iterator();
			Application app = null;
			while(iter.hasNext())
			{
				app = (Application)iter.next();
				// need to cast down so that we can access the internal addIOPerformance method
				app.addIOPerformance(ioPerformance);
			}			
		}
		
		return ioPerformance;
	}

	/**
	 * Returns an IOPerformance object that contains aggregate I/O stats for all connections within the VHost filtered to the counter type.
	 * @param counterType the type to filter on
	 * @return the counter for the type
	 */
	
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int counterType)
	{
		// Same as updateIOPerformance but per counter type: the type selects both the vhost
		// counter and the application's per-type figures, and must be 0 to 5.
		List apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList(this.applications.values());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.copyValueOf("", 63 - -19)+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(apps != null)
		{
			Iterator iter = apps.iterator();
			Application app = null;
			while(iter.hasNext())
			{
				app = (Application)iter.next();
				// need to cast down so that we can access the internal addIOPerformance method
				app.addIOPerformance(counterType, ioPerformanceCounters[counterType]);
			}
		}
		
		return ioPerformanceCounters[counterType];
	}

	/**
	 * Returns the I/O performance counter of this VHost.
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	/**
	 * Returns the I/O performance counter of this VHost for the selected counter type.
	 * @param counterType the type to filter on 
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int counterType)
	{
		return ioPerformanceCounters[counterType];
	}

	/**
	 * Gets the connections associated with this VHost.
	 * @return ConnectionCounter object for this VHost which stores information about current clients that have an active connection. 
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * The type is used directly as the index, so it must be 0 to 5; ConnectionNotifier updates
	 * these counters by connection type.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int counterType)
	{
		return connectionCounterSimples[counterType];
	}

	/**
	 * Returns the connection validator of this VHost.
	 * @return the IConnectionValidator.
	 */
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	/**
	 * Returns the ILicenseValidator.
	 * @return the ILicenseValidator.
	 */
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	/**
	 * Date the stopwatch was started.
	 * @return String representation of the stopwatch start date
	 */
	public String getDateStarted()
	{
		// These three uptime getters read the timer created with the vhost object, so they measure
		// from construction rather than from init.
		return uptimeTimer.getDateString();
	}

	/**
	 * Seconds since the Stopwatch was started
	 * @return the number of seconds since the Stopwatch was started
	 */
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Returns the time running as a String.
	 * @return time running as a String
	 */
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	/**
	 * Returns the client connection limit of this VHost.
	 * @return the client connection limit
	 */
	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}
	
	/**
	 * Sets the client connection limit of this VHost
	 * @param connectionLimit the number of client connection to limit to
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	/**
	 * Gets a List of the current MediaReaders
	 * @return List of the current MediaReaders
	 */
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	/**
	 * Gets a List of the current MediaWriters
	 * @return List of MediaWriters
	 */
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	/**
	 * Retreives the current VHost tag map
	 * @return Map TagMap, which consists of all of the current tags
	 */
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	/**
	 * Updates or adds the global log value for the time running in seconds
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		// Uptime is stored in seconds with fractions: 12345 ms becomes 12.345.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-18 - -28, ""),new Double(uptimeTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}
	
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}
	
	/**
	 * Returns the keep alive timer.
	 * @return current keep alive timeout
	 */
	public int getKeepAliveTimeout()
	{
		return this.keepAliveTimeout;
	}
	
	public void setKeepAliveTimeout(int newTimeout)
	{
		this.keepAliveTimeout = newTimeout;
	}
	
	public HostPortConfig getNetConnectionHostPortConfig()
    {
    	return netConnectionHostPortConfig;
    }
	
	public MediaCasterSettings getMediaCasterSettings()
    {
    	return mediaCasterSettings;
    }

	public MediaCasterList getMediaCasterList()
    {
    	return mediaCasterList;
    }

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	public void setByteArrayOutputStreamBaseClassPath(String name)
	{
		// The class is cleared before loading, so after a failed load getOutputStream returns null
		// rather than an instance of the previously configured class. The error is logged, not
		// thrown.
		byteArrayOutputStreamBaseClassPath = name;
		byteArrayOutputStreamClass = null;
		try
		{
			byteArrayOutputStreamClass = Class.forName(name);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 5 * 29)+name+Base64.copyValueOf("", 106 - 56)+ex.toString());
		}
	}

	/**
	 * Returns a new IFasterByteArrayOutputStream object
	 * @return IFasterByteArrayOutputStream instance of the configured class, or null
	 */
	
	public IFasterByteArrayOutputStream getOutputStream()
	{
		// Creates a new instance of the configured class through its no-argument constructor on
		// every call; returns null when no class is loaded or when creating the instance fails.
		IFasterByteArrayOutputStream outputStream = null;
		try
		{
			if(byteArrayOutputStreamClass != null)
			{
				outputStream = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(43 - -16, "")+ex.toString());
		}
		return outputStream;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		// The scheduled and waiting byte and request figures below all come straight from
		// sessionMap.
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}		

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}		
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
		
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}
	
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Works on a copy of the acceptor map; closeHostPort marks each HostPort as suspended here
	 * too, so unbinding and suspending differ only in the wording of the log lines.
	 */
	public void unbindAllHostPorts()
	{
		Map m = getAcceptors();
		Set set = m.keySet();
		Iterator<HostPort> iterator = set.iterator();
		while(iterator.hasNext())
		{
			HostPort hp = iterator.next();
			closeHostPort(hp, false);
		}
		
	}

	/**
	 * Same effect as unbindAllHostPorts, with the suspension wording in the log.
	 */
	public void suspendAllHostPorts()
	{
		Map m = getAcceptors();
		Set set = m.keySet();
		Iterator<HostPort> iterator = set.iterator();
		while(iterator.hasNext())
		{
			HostPort hp = iterator.next();
			closeHostPort(hp, true);
		}
	}

	public boolean isSuspended()
	{
		// Starts at true, so a vhost with no acceptors counts as suspended; a single HostPort that
		// is not suspended makes the result false.
		boolean isSuspended = true;
		Map m = getAcceptors();
		Set set = m.keySet();
		Iterator<HostPort> iterator = set.iterator();
		while(iterator.hasNext())
		{
			HostPort hp = iterator.next();
			if(hp.isSuspended() == false)
			{
				isSuspended = false;
			}
		}
		return isSuspended;
	}
	
	@NoMBean
	public void closeHostPort(HostPort hp, boolean isSuspended)
	{
		// The HostPort must be registered in acceptors, because its entry and acceptor are read
		// without a null check. Only SocketAcceptor addresses are actually unbound; a failure on
		// one address is logged and the rest are still tried. HTTP providers are then told of the
		// unbind, skipping null entries, and the HostPort is marked suspended while its acceptor
		// entry stays registered.
		Map m = (Map)acceptors.get(hp);
		IoAcceptor acceptor = (IoAcceptor)m.get(FileChunk.getChars(445 / 97, ""));
		Iterator<SocketAddress> iterator2 = acceptor.getManagedServiceAddresses().iterator();
		while(iterator2.hasNext())
		{
			SocketAddress address = iterator2.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", -33 - -4) + (isSuspended?FileChunk.getChars(-40 - -63, ""):FileChunk.getChars(779 / 124, "")) + "" + getName()+ Base64.copyValueOf("", 432 / 63)+address);
			try
			{
                if(acceptor instanceof SocketAcceptor)
                {
                    ((SocketAcceptor)acceptor).unbind(address);
                }
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-33 - 12, "") + (isSuspended?Base64.copyValueOf("", 39 * 53):Base64.copyValueOf("", 844 / 221)) + "" + getName() + Base64.copyValueOf("", 27 - -9)+address+FileChunk.getChars(1131 / 188, "")+ex.toString());
			}
		}
		List provider = hp.getHttpProviders();
		if(provider != null)
		{
			Iterator<IHTTPProvider> iterator3 = provider.iterator();
			while(iterator3.hasNext())
			{
				IHTTPProvider p = iterator3.next();
				if(p == null)
					continue;
				p.onUnbind(this, hp);
			}
		}
		hp.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		// Returns null for an unknown id.
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(id);
		}
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, httpStreamerAdapter);			
		}
	}
	
	private final void initHTTPStreamerAdapters()
	{
		List list = new ArrayList();
		// The adapters are copied under the monitor and initialized outside it, so an adapter's
		// init does not run while holding the map's monitor.
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		for(Iterator<IHTTPStreamerAdapter> iterator = list.iterator();iterator.hasNext();)
		{
			iterator.next().init();
		}		
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		// Returns a copy of the ids, independent of later registrations.
		List list = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		return list;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		// Appends under the list's monitor; duplicates are kept, and each entry is acted on
		// separately by the start and stop methods.
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return startStartupStreamsEnabled;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStartupStreamsEnabled = startStarupStreams;
	}

	/**
	 * For each startup stream, splits the application name into application and instance, obtains
	 * both under the write lock (getApplication may create the application), resolves the play
	 * alias, and builds the list of names to start. For content type 2 the stream is parsed as a
	 * media list, a name group is added to the instance's streams and one name per qualifying
	 * rendition is collected; otherwise a single extension-prefixed name is used. Streams whose
	 * media caster type is not defined are skipped, and each collected name is started through the
	 * stream manager.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> iterator = startupStreams.iterator();
		while(iterator.hasNext())
		{
			StartupStream startupStream = iterator.next();
			String applicationName = startupStream.getApplicationName();
			String appInstName = FileChunk.getChars(62 - -15, "");
			String mediaCaster = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			// When indexOf finds its argument, the text after it becomes the instance name and the
			// text before it the application name; otherwise the default instance name set above
			// stays.
			int pos = applicationName.indexOf("");
			if(pos >= 0)
			{
				appInstName = applicationName.substring(pos+1);
				applicationName = applicationName.substring(0, pos);
			}
			
			IApplication app = null;
			IApplicationInstance appInst = null;
			WMSReadWriteLock appLock = getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				app = getApplication(applicationName);
				if(app != null)
				{
					appInst = app.getAppInstance(appInstName);
					if(appInst == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", -19 - 51)+applicationName+""+appInstName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(70 + 32, "")+applicationName+Base64.copyValueOf("", 151 / 35));
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(1056 / 246, "")+ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			// Streams whose application or instance could not be obtained were already reported
			// inside the locked block and are skipped here.
			if(app == null || appInst == null)
			{
				continue;
			}
			
			final IApplicationInstance ai = appInst;
			MediaStreamMap streams = ai.getStreams();

			boolean validResolve = true;
			
			String defaultExt = FileChunk.getChars(73 + 49, "");
			String className = "";
			if(streamName != null)
			{
				String playName = streamName;

				streamName = ((ApplicationInstance)ai).internalResolvePlayAlias(streamName);				
			}
			
			ArrayList lookupNameList = new ArrayList();

			if(streamName != null)
			{
				// Splits the resolved name into name and extension, with defaultExt used for a
				// name that carries none; the extension selects the media reader content type
				// below.
				String[] decoded = ModuleUtils.decodeStreamExtension(streamName,defaultExt);
				String strServerName = decoded[0];
				String strServerExt = decoded[1];

				boolean isOverrideName = strServerName.indexOf(FileChunk.getChars(-48 - 58, "")) >= 0; // test to see if we want to use the original stream name for the name group
				
				int nameGroupIndex = strServerName.indexOf("");
				String nameGroup = strServerName;
				
				// Truncation at the name group index is skipped when isOverrideName holds;
				// otherwise the part before the index becomes the server name.
				if(isOverrideName == false && nameGroupIndex >= 0)
				{
					nameGroup = strServerName.substring(nameGroupIndex+1);
					strServerName = strServerName.substring(0,nameGroupIndex);
				}
				streamName = strServerName;

				int contentType = ai.getMediaReaderContentType(strServerExt);
				if(contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(40 - -19, "") + ai.getContextStr() + FileChunk.getChars(105 + 107, "")+strServerExt.toUpperCase()+Base64.copyValueOf("", -44 - 24));
						MediaList mediaList = MediaListUtils.parseMediaList(ai, strServerName, strServerExt, null);
						
						if(mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 51 - 21) + ai.getContextStr() + Base64.copyValueOf("", -66 - -15));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if(segment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 17 * 9) + ai.getContextStr() + FileChunk.getChars(55 * 37, ""));
							}
							else
							{
								List renditions = segment.getRenditions();
								if(renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 5 * 51) + ai.getContextStr() + FileChunk.getChars(451 / 89, ""));
								}
								else
								{

								    // create media list auto-stream group
									MediaStreamMapGroup streamInfo = new MediaStreamMapGroup();
									streamInfo.setName(strServerName);
									streamInfo.setMediaList(mediaList);
									
									MediaListRendition rendition = null;
									Iterator<MediaListRendition> iterator2 = renditions.iterator();
									while(iterator2.hasNext())
									{
										rendition = iterator2.next();
										// Only renditions of type 9 that are not audio-only are
										// collected, and lookupNameList.contains keeps a rendition
										// name that repeats from being started twice.
										if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String renditionName = rendition.getName();
											if(!lookupNameList.contains(renditionName))
											{
												lookupNameList.add(renditionName);
												streamInfo.add(renditionName);
											}
										}
									}

									// add the name group of Map streams
									streams.addNameGroup(streamInfo);
								}
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(-43 - 52, "") + ai.getContextStr() + FileChunk.getChars(31 * 25, "")+ex.toString());
					}
				}				
				else
				{
					// For other content types, a single lookup name is formed from the extension
					// and the server name.
					lookupNameList.add(strServerExt + "" + strServerName);
				}
			}
			else
				validResolve = false;
			
			if(validResolve)
			{
				MediaCasterStreamManager liveStreamManager = ai.getMediaCasterStreams().getStreamManager();
			
				// An unknown media caster type skips this stream entirely before anything is
				// started; other startup streams still run.
				if(getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", -54 - -41)+ ai.getContextStr() + Base64.copyValueOf("", 1346 / 196)+mediaCaster);
					continue;
				}
			
				try
				{
					Iterator iterator3 = lookupNameList.iterator();
					while(iterator3.hasNext())
					{
						String cName = (String)iterator3.next();
						// Each start result is logged on its own, so one name failing to start
						// does not stop the others.
						if(liveStreamManager.startStream(cName, mediaCaster))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.copyValueOf("", 869 / 166)+ai.getContextStr()+Base64.copyValueOf("", -40 - 5)+cName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(30 + 57, "")+ai.getContextStr()+FileChunk.getChars(3 + 59, "")+cName);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(42 - -1, "")+ai.getContextStr()+""+streamName+Base64.copyValueOf("", 112 - 65)+ex.toString());
				}
			}
		}		
	}

	/**
	 * Mirrors startStartupStreams, but checks isApplicationLoaded and isAppInstanceLoaded first so
	 * that stopping never loads an application or instance just to stop its streams. Media list
	 * name groups are removed instead of added, the media caster type is not checked, and every
	 * collected name is stopped through the stream manager.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> iterator = startupStreams.iterator();
		while(iterator.hasNext())
		{
			StartupStream startupStream = iterator.next();
			String applicationName = startupStream.getApplicationName();
			String appInstName = Base64.copyValueOf("", 26 - 63);
			String mediaCaster = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int pos = applicationName.indexOf("");
			if(pos >= 0)
			{
				appInstName = applicationName.substring(pos+1);
				applicationName = applicationName.substring(0, pos);
			}
			
			IApplication app = null;
			IApplicationInstance appInst = null;
			WMSReadWriteLock appLock = getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				// getApplication runs only after isApplicationLoaded has confirmed the
				// application, so it finds the existing one instead of creating it.
				if(isApplicationLoaded(applicationName))
				{
					app = getApplication(applicationName);
					if(app != null && app.isAppInstanceLoaded(appInstName))
					{
						appInst = app.getAppInstance(appInstName);
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.getChars(93 + 85, "")+ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if(app == null || appInst == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(51 * 45, "")+applicationName+""+appInstName+Base64.copyValueOf("", 53 * 61)+streamName);
				continue;
			}
			
			final IApplicationInstance ai = appInst;
			MediaStreamMap streams = ai.getStreams();

			boolean validResolve = true;
			
			String defaultExt = FileChunk.getChars(371 / 98, "");
			String className = "";
			if(streamName != null)
			{
				String playName = streamName;

				streamName = ((ApplicationInstance)ai).internalResolvePlayAlias(streamName);				
			}
			
			ArrayList lookupNameList = new ArrayList();

			if(streamName != null)
			{
				String[] decoded = ModuleUtils.decodeStreamExtension(streamName,defaultExt);
				String strServerName = decoded[0];
				String strServerExt = decoded[1];

				boolean isOverrideName = strServerName.indexOf(FileChunk.getChars(387 / 76, "")) >= 0; // test to see if we want to use the original stream name for the name group
				
				int nameGroupIndex = strServerName.indexOf("");
				String nameGroup = strServerName;
				
				if(isOverrideName == false && nameGroupIndex >= 0)
				{
					nameGroup = strServerName.substring(nameGroupIndex+1);
					strServerName = strServerName.substring(0,nameGroupIndex);
				}

				int contentType = ai.getMediaReaderContentType(strServerExt);
				if(contentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(-66 - 27, "") + ai.getContextStr() + Base64.copyValueOf("", 62 - -46)+strServerExt.toUpperCase()+Base64.copyValueOf("", 29 * 7));					
						MediaList mediaList = MediaListUtils.parseMediaList(ai, strServerName, strServerExt, null);
						if(mediaList == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(417 / 89, "") + ai.getContextStr() + Base64.copyValueOf("", 49 * 21));
						}
						else
						{
							MediaListSegment segment = mediaList.getFirstSegment();
							if(segment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.copyValueOf("", 593 / 160) + ai.getContextStr() + Base64.copyValueOf("", 977 / 189));
							}
							else
							{
								List renditions = segment.getRenditions();
								if(renditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(1482 / 241, "") + ai.getContextStr() + FileChunk.getChars(27 * 43, ""));
								}
								else
								{

								    // create media list auto-stream group
									MediaStreamMapGroup mgroup = new MediaStreamMapGroup();
									mgroup.setName(strServerName);
									mgroup.setMediaList(mediaList);
									
									MediaListRendition rendition = null;
									Iterator<MediaListRendition> iterator2 = renditions.iterator();
									while(iterator2.hasNext())
									{
										rendition = iterator2.next();
										if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
										{
											String renditionName = rendition.getName();
											if(!lookupNameList.contains(renditionName))
											{
												lookupNameList.add(renditionName);
												mgroup.add(renditionName);
											}
										}
									}

									// remove the name group from Map streams
									streams.removeNameGroup(mgroup);
								}
							}
						}
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.copyValueOf("", -37 - -49)+ ai.getContextStr() + FileChunk.getChars(11 - -14, "")+ex.toString());
					}
				}				
				else
				{
					lookupNameList.add(strServerExt + "" + strServerName);
				}
			}
			else
				validResolve = false;
			
			// The stream manager is fetched even when the name did not resolve, but it is used
			// only when validResolve is true.
			MediaCasterStreamManager liveStreamManager = ai.getMediaCasterStreams().getStreamManager();

			if(validResolve)
			{
				Iterator iterator3 = lookupNameList.iterator();
				while(iterator3.hasNext())
				{
					String cName = (String)iterator3.next();
					if(liveStreamManager.stopStream(cName)) 
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(15 * 35, "")+ applicationName + "" + appInstName +FileChunk.getChars(504 / 73, "")+cName);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(17 + 90, "")+ applicationName + "" + appInstName + FileChunk.getChars(51 * 41, "")+cName);
				}
			}
		}
		
	}
	
	public List getApplicationNamesStatic()
	{
		// Unlike getApplicationFolderNames this lists every entry name, files included, with no
		// configuration URL lookup. Requires the applications directory to exist, since File.list
		// returns null otherwise and the loop would then throw NullPointerException.
		List list = new ArrayList();
		
		String appDir = getHomePath()+FileChunk.getChars(7 + 84, "");
		File appDirFile = new File(appDir);
		
		for(String applicationFolder: appDirFile.list())
		{
			if(!applicationFolder.startsWith(""))
				list.add(applicationFolder);
		}
		
		return list;
	}
	
	/**
	 * Creates a new application from a template: refuses a name already in
	 * getApplicationFolderNames, creates two application-specific directories, creates the
	 * configuration file, copies the template configuration into it and then edits elements with
	 * updateXMLElementValue. Each failed step returns false; File.mkdirs returns false for an
	 * existing directory, so leftover directories from an earlier attempt make it fail.
	 */
	public boolean createApplication(String appName, String template, String appCustomSettings){
		
		// Is application name unique?
		if(!getApplicationFolderNames().contains(appName)){
			
			// Creating application specific folder
			if(new File(getHomePath() + FileChunk.getChars(21 * 9, "") + appName + "").mkdirs()){
				
				// Creating a second application specific folder
				if(new File(getHomePath() + Base64.copyValueOf("", 63 * 57) + appName + "").mkdirs()){
			    
					// Creating the application's configuration file from a copy
					try { 
					    String filepath = getHomePath() + Base64.copyValueOf("", 99 - 5) + appName + FileChunk.getChars(1053 / 248, "");
					    File f = new File(filepath);
					    // createNewFile returns false when the file already exists, and the method
					    // then returns false without touching it.
					    if (f.createNewFile()){
							File applicationFile = new File(getHomePath() + Base64.copyValueOf("", 57 * 7)); 
							FileUtils.copyFile2(applicationFile,f); 
							updateXMLElementValue(filepath, FileChunk.getChars(761 / 119, ""), template);
							
							// Two reserved values of appCustomSettings write an empty string into
							// an element; any other value is written as is into an element.
							if(Base64.copyValueOf("", 49 + 98).equals(appCustomSettings)){
								updateXMLElementValue(filepath, FileChunk.getChars(49 - 2, ""), "");
								return true;
							}
							else if(FileChunk.getChars(3 - 2, "").equals(appCustomSettings)){
								updateXMLElementValue(filepath, Base64.copyValueOf("", -1 - -42), "");
								return true;
							}
							updateXMLElementValue(filepath, FileChunk.getChars(37 * 53, ""), appCustomSettings);
							
							return true;
							}else{
								return false;
							}
					    } catch (IOException e) {
					    	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(1606 / 242, ""));		    	
					    	return false;
					    }
					
				}else{
					return false;
				}
				
			}else{
				return false;
			}	
	
		}else{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(692 / 140, "") +appName + "");
			return false;
		}
		
	}
	
	/**
	 * Parses the file with external general and parameter entities disabled, requires exactly one
	 * element with the given tag name, replaces the value of that element's first child node and
	 * writes the whole document back over the file. Zero or several matches log a warning, return
	 * false and leave the file untouched; parse errors do the same. The element must have a child
	 * node, otherwise getFirstChild returns null and setting its value throws
	 * NullPointerException.
	 */
	public static boolean updateXMLElementValue(String filePath, String node, String newValue) {
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    
	    DocumentBuilder dBuilder = null;
		try {
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(-2 - -58, ""));
			return false;
		}
	    
	    Document doc = null;
		try {
			doc = dBuilder.parse(filePath);
		} catch (IOException e1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.copyValueOf("", 31 - 26));
			return false;
		} catch (SAXException e1) {
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(39 - -33, ""));
			return false;
		}
	    doc.getDocumentElement().normalize();
	    
	    NodeList nList = doc.getElementsByTagName(node);
	    if(nList.getLength() == 1){
	    Node n = nList.item(0);

		    Node nNode = n.getFirstChild();
		    String oldValue = nNode.getNodeValue();
	
		    nNode.setNodeValue(newValue);
	    
	    writeXmlFile(doc, filePath);
	    
	    return true;
	    }
	    else {
	    	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(79 + 57, ""));
	    	return false;
	    }
	}

	/**
	 * Serializes the DOM with a default identity transformer, overwriting the file. Transformer
	 * configuration and transform exceptions are caught and dropped, so the caller gets no signal
	 * that the write did not happen.
	 */
	public static void writeXmlFile(Document doc, String filePath) {
	    try {
	        DOMSource source = new DOMSource(doc);
	     
	        File dest = new File(filePath);
	        StreamResult result = new StreamResult(dest);
	     
	        TransformerFactory.newInstance().newTransformer().transform(source, result);
	        
	    } catch (TransformerConfigurationException e) {

	    } catch (TransformerException e) {

	    }
	}
	
	/**
	 * Requires the name to appear in getApplicationFolderNames, deletes the first application
	 * directory, and only when that succeeds deletes the second; true only when both deletions
	 * succeed. A loaded application is not unloaded here.
	 */
	public boolean removeApplication(String appName){
		
		// Exists the application folder?
		if(getApplicationFolderNames().contains(appName)){
			
			// Killing applications folder
			if(FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.getChars(85 + 108, "") + appName + ""))){
				if(FileUtils.deleteDirectory(new File(getHomePath() + FileChunk.getChars(79 + 65, "") + appName + ""))){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
				
		}else{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.getChars(5 * 39, "") + appName + "");
			return false;
		}
		
	}
	
	/**
	 * The path is taken relative to the home path plus a fixed prefix, and reading and parsing are
	 * done by Server.readXMLConfig.
	 */
	public String readVHostConfig(String filePath){
		return Server.readXMLConfig(getHomePath() + FileChunk.getChars(102 - 45, "") + filePath);
	}
	
	/**
	 * Same path rule as readVHostConfig; Server.writeXMLConfig does the writing and reports
	 * success.
	 */
	public boolean writeVHostConfig(String filePath, String xmlContent){
		return Server.writeXMLConfig(getHomePath() + FileChunk.getChars(1349 / 243, "") + filePath, xmlContent);
	}
	
	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}
    
	/**
	 * helper method to return the content type as an int 
	 */
	public int getMediaReaderContentType(String ext)
	{
		// Lookup is by the lowercased extension; an extension with no reader definition gives
		// content type 1.
		int result = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if(mediaReaderItem != null)
		{
			result = mediaReaderItem.getContentType();
		}
		return result;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Types at or above the array length give null; a negative type throws
		// ArrayIndexOutOfBoundsException.
		if(licenseType<licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}
	
	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * Registered by getApplication on each new application's connection counter; forwards accept,
	 * reject and disconnect events into this vhost's connection counter and the simple counter for
	 * the event's connection type. The mask is derived once in the constructor and used to check
	 * each forwarded event afterwards.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] mask = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			// The mask starts as a copy of ModuleConnect.lc, and each byte is XORed with the key
			// byte at (i+11) modulo the key length; for a key of 16 bytes, byte 0 uses key[11] and
			// byte 5 uses key[0].
			mask = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, mask, 0, ModuleConnect.lc.length);

			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 5 - 23))).toByteArray();
			for(int i=0;i<mask.length;i++)
			{
				int pos = (i+11)%key.length;
				mask[i] ^= key[pos];
			}
		}
		
		/**
		 * XORs each byte of data in place with the key byte at (i+8) modulo the key length and
		 * compares it with the mask, so the check passes only when the counter left every data[i]
		 * equal to mask[i] XOR that key byte. The first mismatch logs both bytes and ends the JVM
		 * with System.exit(0). data must be at least as long as ModuleConnect.lc.
		 */
		private final void verifyIntegrity(byte[] data)
		{
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(17 - -42, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				int pos = (i+8)%key.length;
				data[i] ^= key[pos];
				
				if(data[i] != mask[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 365 / 88)+data[i]+""+mask[i]);
					System.exit(0);
				}
			}
		}
		
		/**
		 * Each event gets a fresh copy of the mask, so what one counter does to its buffer cannot
		 * affect the next event; the simple counter is updated before the integrity check runs.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder ci, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementAccept(ci, serverDate, elapsedTime, data);
			connectionCounterSimples[ci.getConnectionType()].incrementAccept(ci, serverDate, elapsedTime);
			verifyIntegrity(data);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder ci, int rejectedReason, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementReject(ci, rejectedReason, serverDate, elapsedTime, data);
			connectionCounterSimples[ci.getConnectionType()].incrementReject(ci, rejectedReason, serverDate, elapsedTime);
			verifyIntegrity(data);
		}
		
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder ci, boolean rejected, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.decrement(ci, rejected, serverDate, elapsedTime, data);
			connectionCounterSimples[ci.getConnectionType()].decrement(ci, rejected, serverDate, elapsedTime);
			verifyIntegrity(data);
		}
		
	}

	/**
	 * Installed as this vhost's connection validator; it first applies the server-wide validator,
	 * then the per-vhost connection limit.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter ConnectionCounter, ConnectionHolder ci, byte[] data)
		{
			// XORs the data in place with the key byte at (i+2) modulo the key length before
			// handing it to the server validator.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1121 / 196))).toByteArray();
			for(int i=0;i<data.length;i++)
			{
				int pos = (i+2)%key.length;
				data[i] ^= key[pos];
			}

			boolean valid = ((Server)vhost.server).getConnectionValidator().validateConnection(ConnectionCounter, ci, data);

			// per-vhost connection limit
			int connectionLimit = vhost.getConnectionLimit();
			// A limit of zero or less disables the check. With a limit of 100, 100 current
			// connections reject the new one and 99 allow it, as far as the server validator
			// agrees; the admin notice is sent even when the server validator has already rejected
			// it.
			if(connectionLimit > 0)
			{
				long currentConnections = vhost.getConnectionCounter().getCurrent();
				if(currentConnections >= connectionLimit)
				{
					valid = false;
					AdminServerNotifier.sendConnectionLicenseLimit(ci.getClient(), FileChunk.getChars(19 - -49, ""));					
				}
			}
			
			return valid;
		}
	}

	/**
	 * Same mask and integrity scheme as ConnectionNotifier, but each event goes to the vhost
	 * license counter whose type matches the application counter that raised it, so application
	 * license usage is added up per vhost.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] mask = null;
		
		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			mask = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, mask, 0, ModuleConnect.lc.length);

			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(69 - 61, ""))).toByteArray();
			for(int i=0;i<mask.length;i++)
			{
				int pos = (i+11)%key.length;
				mask[i] ^= key[pos];
			}
		}
		
		private final void verifyIntegrity(byte[] data)
		{
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-51 - 12, ""))).toByteArray();
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				int pos = (i+8)%key.length;
				data[i] ^= key[pos];
				
				if(data[i] != mask[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(13 * 59, "")+data[i]+""+mask[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder li, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(li, serverDate, elapsedTime, data);
			verifyIntegrity(data);
		}
		
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder li, int rejectedReason, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(li, rejectedReason, serverDate, elapsedTime, data);
			verifyIntegrity(data);
		}
		
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder li, boolean rejected, Date serverDate, long elapsedTime)
		{
			byte[] data = new byte[ModuleConnect.lc.length];
			System.arraycopy(mask, 0, data, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(li, rejected, serverDate, elapsedTime, data);
			verifyIntegrity(data);
		}
		
	}

	/**
	 * Set on every vhost license counter in the constructor; combines a per-vhost limit for
	 * license type 1 with the server-wide license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder li, byte[] data)
		{
			// XORs the data in place with the key byte at (i+2) modulo the key length before the
			// server validator sees it, as ConnectionValidator does.
			byte[] key = ((BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1439 / 230))).toByteArray();
			for(int i=0;i<data.length;i++)
			{
				int pos = (i+2)%key.length;
				data[i] ^= key[pos];
			}
			
			int licenseType = licenseCounter.getLicenseType();
			long current = vhost.getLicenseCounter(licenseType).getCurrent();
			boolean vhostValid = true;
			
			// Only license type 1 has a vhost rule: with a maximum of 4, a current count of 4
			// makes the vhost reject and 3 lets it pass, while a maximum of zero or less disables
			// the rule.
			switch(licenseType)
			{
				// per-vhost concurrent transcode limit
				case 1:
				{
					int maximumConcurrentTranscodes = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if(maximumConcurrentTranscodes > 0)
					{
						if(current >= maximumConcurrentTranscodes)
							vhostValid = false;
					}
					break;
				}
			}
			
			// The server validator is consulted even when the vhost has already rejected, and both
			// must accept for the result to be true.
			boolean valid = ((Server)vhost.server).getLicenseValidator().validateLicense(licenseCounter, li, data);
			return valid && vhostValid;
		}
	}
	
}
