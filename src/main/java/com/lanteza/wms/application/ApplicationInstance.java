/*
 * Holds the state of one running instance of a streaming application: its settings, connected
 * clients, RTP and HTTP streamer sessions, publishers, an index of playing streams by name, shared
 * objects, many listener lists and the I/O, connection and license counters. The constructor
 * builds the stream maps, transcoder and DVR contexts and counters, copies timeouts from the
 * virtual host and then loads the configuration, after which init() loads the persistent shared
 * objects. Clients enter through initClient and leave through shutdownClient, which folds their
 * I/O figures into the instance counters before the disconnect is counted. A single read-write
 * lock, clientsLock, guards the client, session and publisher collections, the running total and
 * the touch time, while each listener list is guarded by synchronizing on the list itself. The
 * instance serves as its own default alias provider and as its own packetizer, transcoder and DVR
 * recorder control until other objects are set.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {

	private String appName = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Copied into each client by initClient, so setStreamType affects only clients initialized
	 * after the change.
	 */
	private String streamType = FileChunk.getChars(-64 - 2, "");
	/**
	 * Separate property bags per subsystem, each created empty and handed out by its own getter;
	 * this class only exposes them and reads none of them itself.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client by initClient, so changing it later does not touch clients already
	 * connected.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty storage directory means the matching getter derives a default under the application
	 * path; the setters store the value after variable expansion.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Guarded by clientsLock; every reader in this class takes a copy under the read lock and
	 * works on the copy after releasing it.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running count of everything ever attached: initClient, addRTPSession, registerPlayRTPSession
	 * (first insertion only), addHTTPStreamerSession and incClientCountTotal raise it, and nothing
	 * in this class lowers it when a client or session leaves.
	 */
	private int clientCountTotal = 0;
	/**
	 * Besides the clients list, this lock guards the RTP and HTTP streamer session collections,
	 * the publishers list, clientCountTotal and lastTouchTime; getClientsLockObj hands it out so
	 * other code can take the same lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	/**
	 * Two separate stores: the one built with false holds transient objects, the one built with
	 * true gets a storage directory and is loaded from disk in init().
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	private List<IClientNotify> clientListeners = new ArrayList<IClientNotify>();
	private List<IModuleNotify> moduleListeners = new ArrayList<IModuleNotify>();
	private List<IMediaWriterActionNotify> mediaWriterListeners = new ArrayList<IMediaWriterActionNotify>();
	/**
	 * Aggregate counter fed by updateIOPerformance() and by each client or session as it leaves;
	 * getters such as getMessagesInBytes read it directly.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-source counters indexed by counter id: 0 clients, 1 RTP sessions, 2 to 4 the three HTTP
	 * streamer protocols mapped in updateIOPerformance(int); nothing in this class feeds index 5.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	/**
	 * Last snapshot taken by addIOPerformance(diff); null until that method first runs, and the
	 * array below does the same per counter id.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[6];
	/**
	 * Reports accept, reject and disconnect events to the ConnectionNotifier registered in the
	 * constructor, which updates connectionCounters by connection type.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine counters, each built with its own index and sharing licenseValidator; getLicenseCounter
	 * returns null for any type of 9 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType(); the constructor fills it in the same loop
	 * as ioPerformanceCounters, so the two arrays must keep the same length or slots are left null
	 * or the loop overruns.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Source for getDateStarted, getTimeRunning and the duration written by updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Millisecond time of the most recent client, RTP session or HTTP streamer session removal; 0
	 * until the first removal unless setClientRemoveTime sets it.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Two-way index between playing streams and the names they play; both maps are guarded by
	 * synchronizing on playStreamsByName, and each stream appears in at most one name list.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse map used to find a stream's current name list when it moves or is removed.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private List<IMediaCasterNotify> mediaCasterListeners = new ArrayList<IMediaCasterNotify>();
	private List<IMediaReaderActionNotify> mediaReaderListeners = new ArrayList<IMediaReaderActionNotify>();
	private List<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new ArrayList<ILiveStreamPacketizerActionNotify>();
	private List<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new ArrayList<ILiveStreamTranscoderNotify>();
	private ModuleFunctions moduleFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * These defaults apply only when the application has no virtual host; otherwise the
	 * constructor replaces them with the host's values before the configuration is loaded.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 1 << 19 is 524288 bytes; unlike the write limit, the constructor does not copy this value
	 * from the virtual host.
	 */
	private int maximumPendingReadBytes = (1 << 19);
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * -1 means unset: initClient passes the value to a client only when it is greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback used by both RTP authentication getters while their own fields are null.
	 */
	private String defaultAuthenticationMethod = FileChunk.getChars(67 + 3, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	/**
	 * All RTP sessions, plus an index of play sessions by stream name filled only by
	 * registerPlayRTPSession; both guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * One list per session protocol, created in the constructor; a session whose protocol id falls
	 * outside 0 to SESSIONPROTOCOL_COUNT - 1 is kept only in httpStreamerSessions.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[IHTTPStreamerSession.SESSIONPROTOCOL_COUNT];
	/**
	 * Per protocol, a map from stream name to its sessions; empty lists are removed, so a present
	 * key always has at least one session.
	 */
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[IHTTPStreamerSession.SESSIONPROTOCOL_COUNT];
	private List<Publisher> publishers = new ArrayList<Publisher>();
	/**
	 * Upper bound on the number of missing directory levels createDirectories will walk; zero or
	 * less turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Defaults to this instance, whose resolve methods defer to MediaCasterUtils;
	 * setStreamNameAliasProvider swaps in another provider for all internalResolve calls.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null means no range was ever added, and isRTPIncomingDatagramPortValid then rejects every
	 * port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;
	/**
	 * These control hooks default to this instance, whose decision methods return fixed answers,
	 * until a setter installs another implementation.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Set by touch() under clientsLock; -1 means the instance has never been touched.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.getChars(-30 - -23, "");
	private String rtspConnectionAddressType = Base64.copyValueOf("", 3 * 55);
	private String rtspOriginIpAddress = Base64.copyValueOf("", 50 - -58);
	private String rtspOriginAddressType = Base64.copyValueOf("", 262 / 53);
	private boolean validateFMLEConnections = false;
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private List<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>();
	private List<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new ArrayList<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;

	/**
	 * Order matters here: the stream maps and contexts get this instance before loadConfig runs,
	 * so configuration loading can reach them, and the virtual host values are copied first so
	 * that any value the configuration then sets replaces them.
	 */
	ApplicationInstance(String name, IApplication application) {
		// An empty name is replaced by a default name, so getName never returns an empty string
		// from construction.
		appName = fixName(name);
		this.application = application;
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		// The notifier turns connection events into updates of the per-type simple counters.
		ConnectionNotifier cn = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(cn);
		// Every protocol slot must be non-null before sessions arrive, since the add, remove and
		// query methods index these arrays without null checks.
		for (int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++) {
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}
		// One loop fills two arrays, relying on connectionCounters being at least as long as
		// ioPerformanceCounters.
		for (int i = 0; i < ioPerformanceCounters.length; i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each counter learns its own type index and shares the one license validator of this
		// instance.
		for (int i = 0; i < licenseCounters.length; i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		// With no virtual host the field defaults stay in force.
		IVHost vhost = application.getVHost();
		if (vhost != null) {
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		// Loading runs inside the constructor, so any setter it calls sees a fully built map,
		// context and counter set but no connection validator yet.
		loadConfig();
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Must run after construction, because the storage directory may come from the configuration
	 * loaded there; getRsoStoragePath may create the default directories on the way.
	 */
	public void init() {
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance settings into the client, registers it and tells client listeners; the
	 * listeners run after clientsLock is released, so they do not block other threads waiting on
	 * the lock.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		// Only a positive idle frequency is applied; the default of -1 leaves the client's own
		// setting untouched.
		int clidlefreq = getClientIdleFrequency();
		if (clidlefreq > 0) {
			client.setIdleFrequency(clidlefreq);
		}

		// Adding to the list and raising the running total happen under the same write lock, so
		// readers never see one without the other.
		clientsLock.writeLock().lock();
		try {
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 41 + 117) + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
		notifyClientConnect(client);
	}

	/**
	 * Tears a client down in a fixed order: module disconnect handler, client listeners, removal
	 * from both shared object stores and the clients list, then its I/O figures are folded into
	 * the aggregate counter and counter 0 before the connection counter records the disconnect.
	 * The client must be a Client, since the I/O and connection steps cast to it.
	 */
	public void shutdownClient(IClient client) {
		getModFunctions().onDisconnect(client);
		notifyClientDisconnect(client);
		sharedObjects.removeClient(client);
		persistentSharedObjects.removeClient(client);
		// The list removal is guarded like every other change to clients; removing a client that
		// is not present leaves the list unchanged.
		clientsLock.writeLock().lock();
		try {
			clients.remove(client);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(36 + 64, "") + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
		((Client) client).addIOPerformance(ioPerformanceCounter);
		((Client) client).addIOPerformance2(ioPerformanceCounters[0]);

		Object cx = null;
		// Builds a working array: a copy of ModuleConnect.lc with each byte XORed with a byte of a
		// BigInteger read from MediaStreamBase.sinfo, the key index wrapping as (i + 11) mod key
		// length; with a 4-byte key, position 0 uses key byte 3 and position 1 key byte 0. Copying
		// first keeps the static array unchanged.
		byte[] seed = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, seed, 0, ModuleConnect.lc.length);
		byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", -18 - 22))).toByteArray();
		for (int i = 0; i < seed.length; i++) {
			seed[i] ^= keyBytes[(i + 5 + 6) % keyBytes.length];
		}

		// The seed array goes by reference, so whatever the disconnect path does to its bytes is
		// exactly what verifyIntegrity then compares.
		connectionCounter.disconnect(((Client) client).getConnectionHolder(), seed);

		// When the comparison fails the process exits inside this call and clientRemoveTime is
		// never updated.
		verifyIntegrity(seed);
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Recomputes the expected bytes from ModuleConnect.lc and two keys read from
	 * MediaStreamBase.sinfo, XORing position i with first-key byte (i + 11) mod its length and
	 * second-key byte (i + 8) mod its length, and compares them with data position by position.
	 */
	private static void verifyIntegrity(byte[] data) {
		byte[] bytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bytes, 0, ModuleConnect.lc.length);
		BigInteger firstKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(-27 - 54, ""));
		BigInteger secondKey = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(841 / 239, ""));
		byte[] firstKeyBytes = firstKey.toByteArray();
		byte[] secondKeyBytes = secondKey.toByteArray();
		// The loop runs over ModuleConnect.lc's length, so a data array shorter than that throws
		// ArrayIndexOutOfBoundsException instead of reaching the comparison.
		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			bytes[i] ^= firstKeyBytes[(i + 11) % firstKeyBytes.length];
			bytes[i] ^= secondKeyBytes[(i + 2 * 4) % secondKeyBytes.length];
			// The first mismatching position is logged with both byte values and ends the JVM with
			// status 1 through System.exit; later positions are not checked.
			if (data[i] != bytes[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1375 / 218, "") + data[i] + "" + bytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Disconnects every client while holding the virtual host's application write lock for the
	 * whole pass; the virtual host must be non-null, since getting its lock happens before the try
	 * block.
	 */
	public void disconnectAllClients() {
		IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
			// The kills iterate over a copy taken under the read lock, so clients may leave the
			// real list during the loop, and clientsLock is not held while killClient runs.
			List<IClient> killClients = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try {
				killClients.addAll(clients);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 795 / 244) + e.toString());
			}
			finally {
				clientsLock.readLock().unlock();
			}
			// A failure to kill one client is logged with its id and the loop moves on to the
			// next.
			for (IClient iClient : killClients) {
				if (iClient == null)
					continue;
				try {
					int clientId = iClient.getClientId();
					vhost.killClient(clientId);
				}
				catch (Exception e1) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-33 - -48, "") + iClient.getClientId() + Base64.copyValueOf("", 23 * 23) + e1.toString());
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(26 + 113, "") + e.toString());
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Stops the media caster streams, removes DVR recorders for the current streams, runs the
	 * modules' stop handler and then sends an unload notice for each module, in that order.
	 */
	public void shutdown(boolean closeStreams, boolean closeSwf) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Removes the recorder for each stream by name, taking names from the current streams map.
	 */
	protected void shutdownDvrRecorders() {
		for (IMediaStream stream : streams.getStreams()) {
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Returns a non-empty name unchanged and replaces an empty one with a default; a null name
	 * throws NullPointerException.
	 */
	public static String fixName(String name) {
		if (name.length() == 0)
			name = FileChunk.getChars(35 + 24, "");
		return name;
	}

	/**
	 * Loads the instance configuration from the application's config file when it exists on disk,
	 * otherwise from the bootstrap configuration URL with the host and application names added as
	 * parameters, and only logs an error with the path when neither is available.
	 */
	private final void loadConfig() {
		String appConfigFile = application.getConfigPath();

		File appConfig = new File(appConfigFile);
		// A local file takes precedence, so a configuration URL is never consulted while the file
		// exists.
		if (appConfig.exists()) {

			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appConfigFile));
		}
		else {
			if (Bootstrap.getConfigURL() != null) {
				String host = getVHost().getName();
				// This local shadows the field: it holds the application's name, not this
				// instance's name.
				String appName = getApplication().getName();
				ApplicationUtils.loadConfigFile(this,
						URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.copyValueOf("", 57 + 63) + URLUtils.encodeValue(host) + FileChunk.getChars(747 / 217, "")
								+ URLUtils.encodeValue(FileChunk.getChars(58 - 1, "")) + FileChunk.getChars(47 - -7, "") + appName));
			}
			else {
				// Nothing is thrown, so construction continues with the defaults and the virtual
				// host values.
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 25 * 61) + appConfigFile);
			}
		}
	}

	/**
	 * Sends a load notice for each module item, looking every key up again in the module list.
	 */
	public void notifyModuleLoadAll() {
		for (String key : moduleList.getModuleItems().keySet()) {
			ModuleItem item = moduleList.getModuleItem(key);
			notifyModuleLoad(item);
		}
	}

	public void notifyModuleUnloadAll() {
		for (String key : moduleList.getModuleItems().keySet()) {
			ModuleItem item = moduleList.getModuleItem(key);
			notifyModuleUnload(item);
		}
	}

	public IApplication getApplication() {
		return application;
	}

	public String getName() {
		return appName;
	}

	public void setName(String name) {
		appName = name;
	}

	public MediaStreamMap getStreams() {
		return streams;
	}

	public IVHost getVHost() {
		return application.getVHost();
	}

	/**
	 * With no configured directory, builds the default path application path, separator, a fixed
	 * subdirectory, separator, instance name, creating each of those two levels if it is missing;
	 * for application path /opt/app and instance inst1 that is /opt/app/<subdir>/inst1.
	 */
	public String getStreamStoragePath() {
		String path = streamStorageDir;
		// The default is rebuilt, and the directories checked, on every call; a configured
		// directory is returned as stored without any check.
		if (path.length() == 0) {
			path = this.application.getApplicationPath() + File.separatorChar + FileChunk.getChars(44 - 25, "");
			File directory = null;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 4 + 9) + e.toString());
			}
			// mkdir creates just one level, which is why the parent level is created first; a
			// false return from mkdir is not reported, only exceptions are logged.
			path += File.separatorChar + appName;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-50 - -32, "") + e.toString());
			}
		}
		return path;
	}

	/**
	 * Same derivation as getStreamStoragePath with a different fixed subdirectory, used when no
	 * key directory is configured.
	 */
	public String getStreamKeyPath() {
		String path = streamKeyDir;
		if (path.length() == 0) {
			path = this.application.getApplicationPath() + File.separatorChar + Base64.copyValueOf("", 542 / 107);
			File directory = null;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -12 - 11) + e.toString());
			}
			path += File.separatorChar + appName;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 41 * 27) + e.toString());
			}
		}
		return path;
	}

	/**
	 * Same derivation again for the persistent shared object store; init() passes the result to
	 * that store before loading it.
	 */
	public String getRsoStoragePath() {
		String path = rsoStorageDir;
		if (path.length() == 0) {
			path = this.application.getApplicationPath() + File.separatorChar + FileChunk.getChars(27 + 120, "");
			File directory = null;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(62 - 36, "") + e.toString());
			}
			path += File.separatorChar + appName;
			try {
				directory = new File(path);
				if (!directory.exists())
					directory.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(54 - 31, "") + e.toString());
			}
		}
		return path;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	public WMSReadWriteLock getClientsLockObj() {
		return clientsLock;
	}

	/**
	 * Size is read under the read lock so it matches a consistent list state.
	 */
	public int getClientCount() {
		int num = 0;
		clientsLock.readLock().lock();
		try {
			num = clients.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-31 - -47, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return num;
	}

	public int getClientCountTotal() {
		int num = 0;
		clientsLock.readLock().lock();
		try {
			num = clientCountTotal;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 1018 / 156) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return num;
	}

	public void incClientCountTotal() {
		clientsLock.readLock().lock();
		try {
			clientCountTotal++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(3 * 15, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a new list each call; changes to it do not affect the instance, and clients added
	 * later are not in it.
	 */
	public List<IClient> getClients() {
		List<IClient> newClients = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try {
			newClients.addAll(clients);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(34 - 48, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}

		return newClients;
	}

	public IClient getClient(int clientIndex) {
		IClient client = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 23 + 108));
		return client;
	}

	/**
	 * The lookup goes through the virtual host, so nothing here checks that the client belongs to
	 * this instance.
	 */
	public IClient getClientById(int clientId) {
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects() {
		return getSharedObjects(false);
	}

	/**
	 * True selects the persistent store, false the transient one.
	 */
	public ISharedObjects getSharedObjects(boolean persistent) {
		return persistent ? persistentSharedObjects : sharedObjects;
	}

	/**
	 * Listener lists are changed only while holding the list's own monitor, the same monitor the
	 * notify methods take when copying.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify) {
		synchronized (liveStreamPacketizerListeners) {
			liveStreamPacketizerListeners.add(notify);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify notify) {
		synchronized (liveStreamPacketizerListeners) {
			liveStreamPacketizerListeners.remove(notify);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers are reported only to the DVR stream manager
	 * listeners and never reach packetizer listeners; all others go to a copy of the packetizer
	 * listener list.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer streamPacketizer, String srcStreamName) {
		if (streamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager) streamPacketizer);
			return;
		}
		// The copy is taken under the monitor and the callbacks run outside it, so a listener may
		// add or remove listeners during the callback; a listener added meanwhile first hears the
		// next event.
		List<ILiveStreamPacketizerActionNotify> listCopy = null;
		synchronized (liveStreamPacketizerListeners) {
			listCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listCopy) {
			listener.onLiveStreamPacketizerCreate(streamPacketizer, srcStreamName);
		}

	}

	/**
	 * The same DVR stream manager split as in the create notice applies to destroy.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer streamPacketizer) {
		if (streamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager) streamPacketizer);
			return;
		}
		List<ILiveStreamPacketizerActionNotify> listCopy = null;
		synchronized (liveStreamPacketizerListeners) {
			listCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listCopy) {
			listener.onLiveStreamPacketizerDestroy(streamPacketizer);
		}
	}

	/**
	 * The same DVR stream manager split applies to init.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer streamPacketizer, String streamName) {
		if (streamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager) streamPacketizer);
			return;
		}
		List<ILiveStreamPacketizerActionNotify> listCopy = null;
		synchronized (liveStreamPacketizerListeners) {
			listCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify listener : listCopy) {
			listener.onLiveStreamPacketizerInit(streamPacketizer, streamName);
		}

	}

	/**
	 * Transcoder listeners are handled like the other listener lists: changed under the list's
	 * monitor, notified from a copy.
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify) {
		synchronized (liveStreamTranscoderListeners) {
			liveStreamTranscoderListeners.add(notify);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify notify) {
		synchronized (liveStreamTranscoderListeners) {
			liveStreamTranscoderListeners.remove(notify);
		}
	}

	/**
	 * Each transcoder notice passes both the transcoder and the stream it works on to every
	 * listener in the copy.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listCopy = null;
		synchronized (liveStreamTranscoderListeners) {
			listCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listCopy) {
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listCopy = null;
		synchronized (liveStreamTranscoderListeners) {
			listCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listCopy) {
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream) {
		List<ILiveStreamTranscoderNotify> listCopy = null;
		synchronized (liveStreamTranscoderListeners) {
			listCopy = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify listener : listCopy) {
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Media reader listeners follow the same copy-then-notify scheme.
	 */
	public void addMediaReaderListener(IMediaReaderActionNotify notify) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.add(notify);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify notify) {
		synchronized (mediaReaderListeners) {
			mediaReaderListeners.remove(notify);
		}
	}

	/**
	 * Create notice has no stream argument, unlike the init, open, metadata and close notices
	 * below.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader) {
		List<IMediaReaderActionNotify> listCopy = null;
		synchronized (mediaReaderListeners) {
			listCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listCopy) {
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) {
		List<IMediaReaderActionNotify> listCopy = null;
		synchronized (mediaReaderListeners) {
			listCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listCopy) {
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) {
		List<IMediaReaderActionNotify> listCopy = null;
		synchronized (mediaReaderListeners) {
			listCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listCopy) {
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) {
		List<IMediaReaderActionNotify> listCopy = null;
		synchronized (mediaReaderListeners) {
			listCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listCopy) {
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) {
		List<IMediaReaderActionNotify> listCopy = null;
		synchronized (mediaReaderListeners) {
			listCopy = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify listener : listCopy) {
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

	/**
	 * Both overloads put listeners into the same list.
	 */
	public void addMediaCasterListener(IMediaCasterNotify notify) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(notify);
		}
	}

	/**
	 * Because the list holds IMediaCasterNotify, this compiles only when IMediaCasterNotify2 is a
	 * subtype, so the single remove method below removes either kind.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 notify) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.add(notify);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify notify) {
		synchronized (mediaCasterListeners) {
			mediaCasterListeners.remove(notify);
		}
	}

	/**
	 * The create, destroy, player and source stream notices reach every media caster listener in
	 * the copy.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStream) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			listener.onRegisterPlayer(mediaCaster, mediaStream);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStream) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			listener.onUnRegisterPlayer(mediaCaster, mediaStream);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream srcStream) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			listener.onSetSourceStream(mediaCaster, srcStream);
		}
	}

	/**
	 * The connect and stream lifecycle notices reach only listeners that implement
	 * IMediaCasterNotify2; plain listeners in the same list are skipped.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		List<IMediaCasterNotify> listCopy = null;
		synchronized (mediaCasterListeners) {
			listCopy = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify listener : listCopy) {
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2) listener).onStreamStop(mediaCaster);
		}
	}

	/**
	 * Client listeners receive connect, disconnect, accept and reject notices through the methods
	 * below.
	 */
	public void addClientListener(IClientNotify notify) {
		synchronized (clientListeners) {
			clientListeners.add(notify);
		}
	}

	public void removeClientListener(IClientNotify notify) {
		synchronized (clientListeners) {
			clientListeners.remove(notify);
		}
	}

	/**
	 * Media writer listeners hear write completion and metadata additions for recorded streams.
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify notify) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.add(notify);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify notify) {
		synchronized (mediaWriterListeners) {
			mediaWriterListeners.remove(notify);
		}
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file) {
		List<IMediaWriterActionNotify> listCopy = null;
		synchronized (mediaWriterListeners) {
			listCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify listener : listCopy) {
			listener.onWriteComplete(stream, file);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> mapOnMetaData) {
		List<IMediaWriterActionNotify> listCopy = null;
		synchronized (mediaWriterListeners) {
			listCopy = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify listener : listCopy) {
			listener.onFLVAddMetadata(stream, mapOnMetaData);
		}
	}

	/**
	 * Module listeners receive the load and unload notices sent by notifyModuleLoadAll,
	 * notifyModuleUnloadAll and shutdown.
	 */
	public void addModuleListener(IModuleNotify notify) {
		synchronized (moduleListeners) {
			moduleListeners.add(notify);
		}
	}

	public void removeModuleListener(IModuleNotify notify) {
		synchronized (moduleListeners) {
			moduleListeners.remove(notify);
		}
	}

	public void notifyModuleLoad(ModuleItem item) {
		List<IModuleNotify> listCopy = null;
		synchronized (moduleListeners) {
			listCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : listCopy) {
			listener.onModuleLoad(item);
		}
	}

	public void notifyModuleUnload(ModuleItem item) {
		List<IModuleNotify> listCopy = null;
		synchronized (moduleListeners) {
			listCopy = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify listener : listCopy) {
			listener.onModuleUnload(item);
		}
	}

	/**
	 * Called by initClient after the client is in the list, so listeners already see it in
	 * getClients.
	 */
	public void notifyClientConnect(IClient client) {
		List<IClientNotify> listCopy = null;
		synchronized (clientListeners) {
			listCopy = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listCopy) {
			notify.onClientConnect(client);
		}
	}

	public void notifyClientDisconnect(IClient client) {
		List<IClientNotify> listCopy = null;
		synchronized (clientListeners) {
			listCopy = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listCopy) {
			notify.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client) {
		List<IClientNotify> listCopy = null;
		synchronized (clientListeners) {
			listCopy = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listCopy) {
			notify.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client) {
		List<IClientNotify> listCopy = null;
		synchronized (clientListeners) {
			listCopy = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listCopy) {
			notify.onClientReject(client);
		}
	}

	public void addMediaStreamListener(IMediaStreamNotify notify) {
		streams.addMediaStreamListener(notify);
	}

	public void removeMediaStreamListener(IMediaStreamNotify notify) {
		streams.removeMediaStreamListener(notify);
	}

	/**
	 * The flag picks the store whose listener list is changed, matching getSharedObjects(boolean).
	 */
	public void addSharedObjectListener(ISharedObjectNotify notify, boolean persistent) {
		if (persistent)
			persistentSharedObjects.addSharedObjectListener(notify);
		else
			sharedObjects.addSharedObjectListener(notify);
	}

	public void removeSharedObjectListener(ISharedObjectNotify notify, boolean persistent) {
		if (persistent)
			persistentSharedObjects.removeSharedObjectListener(notify);
		else
			sharedObjects.removeSharedObjectListener(notify);
	}

	/**
	 * Snapshots clients, RTP sessions and HTTP streamer sessions under one read lock, then has
	 * each one add its figures to the aggregate counter outside the lock; an empty collection
	 * leaves its copy null and is skipped.
	 */
	public IOPerformanceCounter updateIOPerformance() {

		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;
		// All three snapshots come from the same lock hold, so the sets are consistent with each
		// other.
		clientsLock.readLock().lock();
		try {
			if (clients.size() > 0) {
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (rtpSessions.size() > 0) {
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			if (httpStreamerSessions.size() > 0) {
				httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionsCopy.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 1238 / 239) + e.toString());
			e.printStackTrace();
		}
		finally {
			clientsLock.readLock().unlock();
		}

		// The cast requires every registered client to be a Client.
		if (clientsCopy != null) {
			for (IClient client : clientsCopy)
				((Client) client).addIOPerformance(ioPerformanceCounter);
		}
		if (httpStreamerSessionsCopy != null) {
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessionsCopy)
				httpStreamerSession.addIOPerformance(ioPerformanceCounter);
		}
		if (rtpSessionsCopy != null) {
			for (RTPSession rtpSession : rtpSessionsCopy)
				rtpSession.addIOPerformance(ioPerformanceCounter);
		}
		// The live counter is returned, not a copy, so later updates show through the reference
		// the caller holds.
		return ioPerformanceCounter;
	}

	/**
	 * The counter id picks both the counter and the single source feeding it: 0 clients, 1 RTP
	 * sessions, 2 to 4 one HTTP streamer protocol each; other ids copy nothing and return the
	 * counter as it stands.
	 */
	public IOPerformanceCounter updateIOPerformance(int counterId) {
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionsCopy = null;

		// An id below 0 or above 5 throws ArrayIndexOutOfBoundsException here, before the lock is
		// taken.
		IOPerformanceCounter ioPerformance = ioPerformanceCounters[counterId];

		clientsLock.readLock().lock();
		try {
			if (counterId == 0 && clients.size() > 0) {
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			if (counterId == 1 && rtpSessions.size() > 0) {
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			// Ids 2, 3 and 4 map to protocol constants in the same order that
			// removeHTTPStreamerSession uses when folding a leaving session into
			// ioPerformanceCounters.
			if ((counterId == 2) || (counterId == 3) || (counterId == 4)) {

				// map the counter id to the HTTP streamer session protocol
				int protocolId = -1;
				switch (counterId) {
				case 2:
					protocolId = IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING;
					break;
				case 3:
					protocolId = IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING;
					break;
				case 4:
					protocolId = IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING;
					break;
				}
				// The range check guards against a protocol constant that does not fit the
				// per-protocol array, in which case nothing is copied.
				if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[protocolId].size() > 0) {
					httpStreamerSessionsCopy = new ArrayList<IHTTPStreamerSession>();
					httpStreamerSessionsCopy.addAll(httpStreamerSessionsByProtocol[protocolId]);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-28 - -44, "") + e.toString());
			e.printStackTrace();
		}
		finally {
			clientsLock.readLock().unlock();
		}

		if (clientsCopy != null) {
			for (IClient client : clientsCopy)
				((Client) client).addIOPerformance2(ioPerformance);
		}
		if (httpStreamerSessionsCopy != null) {
			for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessionsCopy)
				httpStreamerSession.addIOPerformance2(ioPerformance);
		}
		if (rtpSessionsCopy != null) {
			for (RTPSession rtpSession : rtpSessionsCopy)
				rtpSession.addIOPerformance2(ioPerformance);
		}
		return ioPerformance;
	}

	/**
	 * Refreshes the counter for this id, clones it, lets diff take the difference between this
	 * snapshot and the previous one, and keeps the new snapshot for next time; on the first call
	 * for an id the previous snapshot is null.
	 */
	public IOPerformanceCounter addIOPerformance(int counterId, IOPerformanceCounter diff) {
		updateIOPerformance(counterId);
		IOPerformanceCounter currentValue = ioPerformanceCounters[counterId].clone();
		// The clone is what gets stored, so later updates to the live counter do not alter the
		// saved snapshot.
		diff.addDifference(currentValue, lastIOPerformances[counterId]);
		lastIOPerformances[counterId] = currentValue;
		return ioPerformanceCounters[counterId];
	}

	/**
	 * Same snapshot-and-difference scheme as the per-id overload, applied to the aggregate counter
	 * and lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter diff) {
		updateIOPerformance();
		IOPerformanceCounter currentValue = ioPerformanceCounter.clone();
		diff.addDifference(currentValue, lastIOPerformance);
		lastIOPerformance = currentValue;
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * Unlike the update methods this only reads the counter, so its figures are as of the last
	 * update or removal.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int counterId) {
		return ioPerformanceCounters[counterId];
	}

	public long getMessagesInCount() {
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate() {
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount() {
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate() {
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes() {
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate() {
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes() {
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate() {
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * The type indexes the six-entry array directly; an out-of-range type throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionCounterType) {
		return this.connectionCounters[connectionCounterType];
	}

	public IConnectionValidator getConnectionValidator() {
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator() {
		return licenseValidator;
	}

	public String getDateStarted() {
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the running time in seconds as a global log value; 90500 elapsed milliseconds
	 * becomes 90.5.
	 */
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1269 / 198), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime() {
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime) {
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * A lone null argument to a varargs Object... parameter is passed as the array itself, not as
	 * one null element, so convertParams receives null.
	 */
	public void broadcastMsg(List<IClient> clients, String functionName) {
		broadcastMsg(clients, functionName, null);
	}

	/**
	 * Converts the parameters once and sends the same converted array to each client; null entries
	 * are skipped, the caller's list is not locked, and every other entry must be a Client.
	 */
	public void broadcastMsg(List<IClient> clients, String functionName, Object... params) {
		AMFData[] amfParams = AMFUtils.convertParams(params);
		for (IClient client : clients) {
			if (client == null)
				continue;
			((Client) client).callInternal(functionName, null, amfParams);
		}
	}

	public void broadcastMsg(String functionName) {
		broadcastMsg(functionName, null);
	}

	/**
	 * Sends to a snapshot of this instance's clients taken under the read lock; the calls
	 * themselves run after the lock is released.
	 */
	public void broadcastMsg(String functionName, Object... params) {
		AMFData[] amfParams = AMFUtils.convertParams(params);
		List<Client> clientsCopy = null;
		clientsLock.readLock().lock();
		try {
			// The raw cast lets a List<IClient> be copied as a List<Client>, which holds only
			// while every client is a Client.
			clientsCopy = new ArrayList<Client>((List) clients);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 64 + 89) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		for (Client client : clientsCopy) {
			client.callInternal(functionName, null, amfParams);
		}
	}

	/**
	 * Any earlier name of the stream is dropped first, so a stream is listed under one name only;
	 * adding the same stream twice under the same name still leaves a single entry.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName) {
		synchronized (playStreamsByName) {
			// Moving stream S from name a to name b removes S from a's list, deletes a if that
			// list is now empty, then adds S under b.
			removePlayStreamByName(stream);
			playStreamNames.put(stream, streamName);
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				streams.add(stream);
			}
			else {
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * A stream that was never added is ignored.
	 */
	public void removePlayStreamByName(IMediaStream stream) {
		synchronized (playStreamsByName) {
			String streamName = playStreamNames.get(stream);
			if (streamName != null) {
				playStreamNames.remove(stream);
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				if (streamList != null) {
					streamList.remove(stream);
					// Empty lists are removed, so getPlayStreamCountsByName never reports a name
					// with a count of zero.
					if (streamList.size() == 0) {
						playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}

	/**
	 * Returns a fresh map of counts built under the lock, so it reflects one consistent state.
	 */
	public Map<String, Integer> getPlayStreamCountsByName() {
		Map<String, Integer> playStreamCountsByName = new HashMap<String, Integer>();
		synchronized (playStreamsByName) {
			for (String streamName : playStreamsByName.keySet()) {
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				playStreamCountsByName.put(streamName, new Integer(streams.size()));
			}
		}
		return playStreamCountsByName;
	}

	public int getPlayStreamCount(String streamName) {
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				return streams.size();
			}
		}
		return 0;
	}

	/**
	 * Returns a copy, or null rather than an empty list when no stream plays that name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName) {
		synchronized (playStreamsByName) {
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams != null) {
				return new ArrayList<IMediaStream>(streams);
			}
		}
		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams() {
		return mediaCasterStreams;
	}

	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount() {
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions() {
		return moduleFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	/**
	 * Returns null when no module item has that name.
	 */
	public Object getModuleInstance(String moduleName) {
		Object ModuleInstance = null;

		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			ModuleInstance = moduleItem.getInstance();

		return ModuleInstance;
	}

	/**
	 * Returns -1 when no stream of that name exists, otherwise the stream's source value.
	 */
	public int getPublishStreamIdByName(String streamName) {
		IMediaStream stream = streams.getStream(streamName);
		return (stream == null) ? -1 : stream.getSrc();
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public String getRepeaterOriginUrl() {
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString() {
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString) {
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains() {
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains) {
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits the text into trimmed, non-empty domain names; null clears the setting, and text with
	 * no usable piece also leaves the field null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomains) {
		if (allowDomains == null) {
			this.allowDomains = null;
			return;
		}

		// Cleared first so that every path through the rest of the method leaves either null or a
		// fresh array.
		this.allowDomains = null;

		List<String> domains = new ArrayList<String>();
		String[] temp = allowDomains.split(FileChunk.getChars(833 / 140, ""));
		for (int i = 0; i < temp.length; i++) {
			String domain = temp[i].trim();
			if (domain.length() > 0) {
				domains.add(domain);
			}
		}
		// A piece of only spaces is dropped, and ' host ' is stored as 'host'.
		if (domains.size() > 0) {
			this.allowDomains = domains.toArray(new String[0]);
		}
	}

	/**
	 * Stays -1 unless a setter changes it; initClient applies it only when positive.
	 */
	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in a configured directory using a map of the virtual host name and home
	 * path, the application name and this instance's name, then logs both forms at debug level.
	 */
	public String decodeStorageDir(String storageDir) {
		String fileStorageDir = storageDir;
		Map<String, String> propObj = new HashMap<String, String>();
		// Without a virtual host its two variables are left out of the map, and the expansion is
		// left to SystemUtils.expandEnvironmentVariables.
		if (getVHost() != null) {
			propObj.put(Base64.copyValueOf("", 415 / 95), getVHost().getName());
			propObj.put(Base64.copyValueOf("", 33 * 31), getVHost().getHomePath());
		}
		propObj.put(Base64.copyValueOf("", 57 - -16), getApplication().getName());
		if (this != null)
			propObj.put(FileChunk.getChars(121 + 123, ""), this.getName());
		fileStorageDir = SystemUtils.expandEnvironmentVariables(fileStorageDir, propObj);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1074 / 173, "") + storageDir + "" + fileStorageDir);
		return fileStorageDir;
	}

	/**
	 * Creates the missing directories of a path from the top down: it walks up to the nearest
	 * existing ancestor, recording each missing component, then creates them in order below that
	 * ancestor.
	 */
	private final void createDirectories(String path) {

		// A depth limit of zero or less turns creation off entirely.
		if (maxStorageDirDepth <= 0)
			return;

		List<String> strategies = new ArrayList<String>();

		File dir = new File(path.replace("", ""));
		WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 464 / 148) + dir);
		int totalCount = 0;
		// Each step moves one level up; an existing path leaves the component list empty and
		// nothing is created.
		while (!dir.exists()) {
			String parentPath = dir.getParent();
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(41 * 3, "") + parentPath);
			if (parentPath == null)
				break;
			// The component keeps its leading separator because it is cut from the end of the path
			// at the parent's length: for /data/a/b with parent /data/a it is /b.
			String testItem = (dir.toString()).substring(parentPath.length(), (dir.toString()).length());
			WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 39 * 23) + testItem);
			// Inserting at the front keeps components in top-down order: for /data/a/b with /data
			// existing the list ends as /a then /b.
			strategies.add(0, testItem);
			dir = new File(parentPath);

			//Make sure we dont try to create too many directory levels
			totalCount++;
			// The walk counts missing levels; with the default limit of 25, a path needing 24 new
			// directories is created, while one needing 25 is refused with a warning.
			if (totalCount >= maxStorageDirDepth) {
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 839 / 236) + maxStorageDirDepth + FileChunk.getChars(55 * 63, "") + path);
				break;
			}
		}
		// A refused path creates nothing at all, not even the upper levels.
		if (totalCount >= maxStorageDirDepth) {
			return;
		}

		// Starting from the existing ancestor, /data plus /a gives /data/a and plus /b gives
		// /data/a/b, each created in turn.
		String concatFolderPath = dir.getAbsolutePath();
		for (String item : strategies) {
			concatFolderPath += item;
			File subDir = new File(concatFolderPath);
			try {
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(19 * 39, "") + subDir);
				// A false return from mkdir does not stop the loop; only an exception logs an
				// error and skips the remaining levels.
				subDir.mkdir();
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 258 / 70) + concatFolderPath + Base64.copyValueOf("", 664 / 110) + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir() {
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded one, so the getter returns the expanded path rather than
	 * the configured text; the key and shared object directory setters below work the same way.
	 */
	public void setStreamStorageDir(String streamStorageDir) {
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createDirectories(this.streamStorageDir);
	}

	public String getStreamKeyDir() {
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir) {
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createDirectories(this.streamKeyDir);
	}

	public String getRsoStorageDir() {
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir) {
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createDirectories(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Returns the method set for RTP publishing, or the default method while none is set; the play
	 * getter below falls back the same way.
	 */
	public String getRTPPublishAuthenticationMethod() {
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod) {
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod() {
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod) {
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime) {
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod() {
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod) {
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Returns a copy of the play sessions registered for the name, or an empty list when there are
	 * none.
	 */
	public List<RTPSession> getRTPSessions(String streamName) {
		List<RTPSession> sessionsCopy = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				sessionsCopy.addAll(sessions);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1641 / 241, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	public List<RTPSession> getRTPSessions() {
		List<RTPSession> sessionsCopy = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try {
			sessionsCopy.addAll(rtpSessions);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 434 / 115) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	public Map<String, Integer> getRTPSessionCountsByName() {
		Map<String, Integer> rtpSessionCountsByNameCopy = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			for (String streamName : rtpSessionsByName.keySet()) {
				List<RTPSession> sessions = rtpSessionsByName.get(streamName);
				rtpSessionCountsByNameCopy.put(streamName, new Integer(sessions.size()));
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(41 * 25, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return rtpSessionCountsByNameCopy;
	}

	/**
	 * The return inside the try runs the finally block first, so the read lock is always released.
	 */
	public int getRTPSessionCount(String streamName) {
		clientsLock.readLock().lock();
		try {
			List<RTPSession> sessions = rtpSessionsByName.get(streamName);
			if (sessions != null)
				return sessions.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(75 + 38, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	public int getRTPSessionCount() {
		clientsLock.readLock().lock();
		try {
			return rtpSessions.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 15 * 21) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	/**
	 * Counts and appends the session with no duplicate check and no entry in the name index,
	 * unlike registerPlayRTPSession.
	 */
	public void addRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			rtpSessions.add(session);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 115 + 59) + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session to the name index of its stream and to the main list, skipping either
	 * insertion when the session is already there.
	 */
	public void registerPlayRTPSession(RTPSession session) {
		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions == null) {
						sessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, sessions);
					}
					// A session without a stream or stream name is kept only in the main list.
					if (!sessions.contains(session)) {
						sessions.add(session);
					}
				}
			}
			// The total rises only on first insertion, so a session already added by addRTPSession
			// is not counted twice when it is registered.
			if (!rtpSessions.contains(session)) {
				clientCountTotal++;
				rtpSessions.add(session);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 61 + 119) + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's I/O figures into the aggregate counter and counter 1 before taking the
	 * lock, then removes it from the name index and the main list and records the removal time.
	 */
	public void removeRTPSession(RTPSession session) {
		session.addIOPerformance(ioPerformanceCounter);
		session.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try {
			RTPStream stream = session.getRTSPStream();
			if (stream != null) {
				String streamName = stream.getStreamName();
				// The index is looked up by the stream's current name, so a session whose stream
				// name changed after registration stays in its old list.
				if (streamName != null) {
					List<RTPSession> sessions = rtpSessionsByName.get(streamName);
					if (sessions != null) {
						sessions.remove(session);
						if (sessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 2 - -32) + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * An out-of-range protocol id yields an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolId) {
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length) {
				sessionsCopy.addAll(httpStreamerSessionsByProtocol[protocolId]);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 36 + 76) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions() {
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			sessionsCopy.addAll(httpStreamerSessions);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(550 / 171, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	/**
	 * Looks in the name map of a single protocol; an unknown protocol or name gives an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocolId, String streamName) {
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolId].get(streamName);
				if (sessions != null)
					sessionsCopy.addAll(sessions);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(121 / 34, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	/**
	 * Merges the sessions for one stream name across every protocol.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName) {
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (sessions != null)
					sessionsCopy.addAll(sessions);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 127 - 108) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocolId) {
		Map<String, Integer> httpStreamerSessionCountsByNameCopy = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try {
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByNameAndProtocol.length) {
				for (String streamName : httpStreamerSessionsByNameAndProtocol[protocolId].keySet()) {
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolId].get(streamName);
					httpStreamerSessionCountsByNameCopy.put(streamName, new Integer(sessions.size()));
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -56 - 11) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return httpStreamerSessionCountsByNameCopy;
	}

	/**
	 * Sums the per-protocol counts for the name; a name unknown to every protocol gives 0.
	 */
	public int getHTTPStreamerSessionCount(String streamName) {
		int sessionCount = 0;
		clientsLock.readLock().lock();
		try {
			for (int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (sessions != null)
					sessionCount += sessions.size();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 500 / 76) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return sessionCount;
	}

	public int getHTTPStreamerSessionCount(int protocolId, String streamName) {
		clientsLock.readLock().lock();
		try {
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByNameAndProtocol.length) {
				List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolId].get(streamName);
				if (sessions != null)
					return sessions.size();
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 4 - -37) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	public int getHTTPStreamerSessionCount(int protocolId) {
		clientsLock.readLock().lock();
		try {
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByNameAndProtocol.length)
				return httpStreamerSessionsByProtocol[protocolId].size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(8 - 58, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	public int getHTTPStreamerSessionCount() {
		clientsLock.readLock().lock();
		try {
			return httpStreamerSessions.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 5 + 109) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	/**
	 * Counts the session, appends it to the main list and, for a protocol id in range, to its
	 * protocol list and to the name list for its stream name; only the name list checks for
	 * duplicates.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session) {
		clientsLock.writeLock().lock();
		try {
			clientCountTotal++;
			httpStreamerSessions.add(session);
			int protocolId = session.getSessionProtocol();
			// Sessions with an out-of-range protocol id are kept only in the main list and are
			// never reached by the per-protocol queries.
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocolId].add(session);
				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolId].get(streamName);
					if (sessions == null) {
						sessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[protocolId].put(streamName, sessions);
					}
					// The name index is keyed by the stream name at the time of adding, and
					// removal looks it up by the name at the time of removing.
					if (!sessions.contains(session))
						sessions.add(session);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(807 / 194, "") + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's figures into the aggregate counter and into the per-protocol counter
	 * matching updateIOPerformance(int), then unlinks it from all three collections under the
	 * write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session) {
		session.addIOPerformance(ioPerformanceCounter);
		int sessionProtocol = session.getSessionProtocol();
		// Protocols other than these three only reach the aggregate counter.
		if (sessionProtocol == IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING)
			session.addIOPerformance2(ioPerformanceCounters[3]);
		else if (sessionProtocol == IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING)
			session.addIOPerformance2(ioPerformanceCounters[2]);
		else if (sessionProtocol == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
			session.addIOPerformance2(ioPerformanceCounters[4]);

		clientsLock.writeLock().lock();
		try {
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			int protocolId = session.getSessionProtocol();
			if (protocolId >= 0 && protocolId < httpStreamerSessionsByProtocol.length) {
				httpStreamerSessionsByProtocol[protocolId].remove(session);
				String streamName = session.getStreamName();
				if (streamName != null) {
					List<IHTTPStreamerSession> sessions = httpStreamerSessionsByNameAndProtocol[protocolId].get(streamName);
					if (sessions != null) {
						sessions.remove(session);
						if (sessions.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[protocolId].remove(streamName);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(104 - 14, "") + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with clients and sessions; readers get a copy.
	 */
	public List<Publisher> getPublishers() {
		List<Publisher> publishersCopy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try {
			publishersCopy.addAll(publishers);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(111 - 82, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return publishersCopy;
	}

	public int getPublisherCount() {
		clientsLock.readLock().lock();
		try {
			return publishers.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 53 * 37) + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	/**
	 * No duplicate check: the same publisher added twice is listed twice, and one remove takes out
	 * a single entry.
	 */
	public void addPublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.add(publisher);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 18 - 15) + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher) {
		clientsLock.writeLock().lock();
		try {
			publishers.remove(publisher);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(15 * 45, "") + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties() {
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties() {
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties() {
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties() {
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties() {
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties() {
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties() {
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties() {
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties() {
		return dvrProperties;
	}

	public int getMaxStorageDirDepth() {
		return maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int maxStorageDirDepth) {
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper() {
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper) {
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw text, then rebuilds the name list from its trimmed, non-empty pieces; null
	 * empties the list.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String[] packetizerNames = null;
		if (liveStreamPacketizerList != null)
			packetizerNames = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.copyValueOf("", 25 + 44));

		IVHost vhost = getVHost();
		LiveStreamPacketizerList streamPacketizers = null;
		if (vhost != null)
			streamPacketizers = vhost.getLiveStreamPacketizerList();
		synchronized (liveStreamPacketizerNames) {
			liveStreamPacketizerNames.clear();
			if (packetizerNames != null) {
				for (int i = 0; i < packetizerNames.length; i++) {
					String liveStreamPacketizerName = packetizerNames[i].trim();
					if (liveStreamPacketizerName.length() > 0) {
						// Names not defined in the virtual host's packetizer list are warned about
						// but still kept, and without a virtual host no check is made.
						if (streamPacketizers != null && !streamPacketizers.containsLiveStreamPacketizerDef(liveStreamPacketizerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(926 / 189, "") + getApplication().getName() + "" + getName() + FileChunk.getChars(1339 / 222, "")
									+ liveStreamPacketizerName);
						// containsLiveStreamPacketizer reads this list under the same monitor, so
						// callers never see it half rebuilt.
						liveStreamPacketizerNames.add(liveStreamPacketizerName);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Rebuilt from the text the same way as the packetizer list, checked against the virtual
	 * host's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String[] transcoders = null;
		if (liveStreamTranscoderList != null)
			transcoders = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.copyValueOf("", 5 * 3));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
			transcoderList = vhost.getLiveStreamTranscoderList();
		synchronized (liveStreamTranscoderNames) {
			liveStreamTranscoderNames.clear();
			if (transcoders != null) {
				for (int i = 0; i < transcoders.length; i++) {
					String transcoderName = transcoders[i].trim();
					if (transcoderName.length() > 0) {
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(transcoderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 73 - 27) + getApplication().getName() + "" + getName() + FileChunk.getChars(94 + 122, "")
									+ transcoderName);
						liveStreamTranscoderNames.add(transcoderName);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList() {
		return httpStreamerList;
	}

	/**
	 * Same rebuild, checked against the virtual host's HTTP streamer definitions;
	 * containsHTTPStreamer reads the result.
	 */
	public void setHTTPStreamerList(String httpStreamerList) {
		this.httpStreamerList = httpStreamerList;
		String[] httpStreamers = null;
		if (httpStreamerList != null)
			httpStreamers = httpStreamerList.replace("", "").replace("", "").split(Base64.copyValueOf("", 21 + 7));

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamerDefList = null;
		if (vhost != null)
			httpStreamerDefList = vhost.getHTTPStreamerList();
		synchronized (httpStreamerNames) {
			httpStreamerNames.clear();
			if (httpStreamers != null) {
				for (int i = 0; i < httpStreamers.length; i++) {
					String httpStreamerName = httpStreamers[i].trim();
					if (httpStreamerName.length() > 0) {
						if (httpStreamerDefList != null && !httpStreamerDefList.containsHTTPStreamerDef(httpStreamerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(399 / 59, "") + getApplication().getName() + "" + getName() + Base64.copyValueOf("", 91 - 14)
									+ httpStreamerName);
						httpStreamerNames.add(httpStreamerName);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the names stored by the matching setter.
	 */
	public boolean containsHTTPStreamer(String name) {
		synchronized (httpStreamerNames) {
			return httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name) {
		synchronized (liveStreamPacketizerNames) {
			return liveStreamPacketizerNames.contains(name);
		}
	}

	public boolean containsDvrRecorder(String name) {
		synchronized (dvrRecorderNames) {
			return dvrRecorderNames.contains(name);
		}
	}

	public boolean containsLiveStreamTranscoder(String name) {
		synchronized (liveStreamTranscoderNames) {
			return liveStreamTranscoderNames.contains(name);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider() {
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider) {
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a streamer name, or with create set builds one: it finds the
	 * streamer definition in the virtual host, loads the named context class by reflection,
	 * creates it through its no-argument constructor and calls init with this instance and the
	 * definition.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create) {
		IHTTPStreamerApplicationContext ctx = null;
		synchronized (httpStreamerApplicationContexts) {
			ctx = httpStreamerApplicationContexts.get(name);
			String errMsg = null;
			// With create false a missing context simply returns null; nothing is built or logged.
			if (ctx == null && create) {
				IVHost vhost = getVHost();
				if (vhost == null) {
					errMsg = Base64.copyValueOf("", 63 * 17);
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
				}
				else {
					HTTPStreamerList httpStreamerDefList = vhost.getHTTPStreamerList();
					if (httpStreamerDefList == null) {
						errMsg = Base64.copyValueOf("", 21 * 35);
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
					}
					else {
						HTTPStreamerItem httpStreamerDef = httpStreamerDefList.getHTTPStreamerDef(name);
						if (httpStreamerDef == null) {
							errMsg = Base64.copyValueOf("", 33 - -22) + name;
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
						}
						else {
							// Each missing piece, whether virtual host, definition list,
							// definition or class name, is logged and returns null without
							// caching, so a later call tries again.
							String ctxClassName = httpStreamerDef.getApplicationContextClass();
							if (ctxClassName == null) {
								errMsg = Base64.copyValueOf("", 187 / 60) + name;
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
							}
							else {
								try {
									// The class must have a public no-argument constructor and
									// implement IHTTPStreamerApplicationContext; any reflection
									// failure is caught and logged.
									Class<?> ctxClazz = Class.forName(ctxClassName);
									if (ctxClazz != null) {
										ctx = (IHTTPStreamerApplicationContext) ctxClazz.newInstance();
										ctx.init(this, httpStreamerDef);
									}
									else {
										errMsg = Base64.copyValueOf("", -56 - 50) + name + FileChunk.getChars(58 - 33, "");
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
									}
								}
								catch (Exception e) {
									errMsg = FileChunk.getChars(37 * 9, "") + name + FileChunk.getChars(1109 / 236, "") + e.toString();
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(errMsg);
								}
								// Building and caching happen inside the map's monitor, so two
								// callers for the same name cannot both build a context.
								if (ctx != null)
									httpStreamerApplicationContexts.put(name, ctx);
							}
						}
					}
				}
			}
		}
		return ctx;
	}

	/**
	 * The list is created on first use, after which the port check accepts a port matching any
	 * added range.
	 */
	public void addRTPIncomingDatagramPortRange(int minPort, int maxPort) {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(minPort, maxPort));
	}

	public void addRTPIncomingDatagramPortAll() {
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * Rejects every port when no range was ever added; otherwise accepts a port that matches at
	 * least one range.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port) {
		if (rtpIncomingDatagramPortRanges == null) {
			return false;
		}

		// A single range is checked directly without entering the loop.
		if (rtpIncomingDatagramPortRanges.size() == 1) {
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}

		boolean result = false;
		for (DatagramPortRange range : rtpIncomingDatagramPortRanges) {
			if (range.isValid(port)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Resolves the file against the stream storage path, which may create the default directories
	 * as a side effect.
	 */
	public String readAppInstConfig(String filename) {
		return Server.readXMLConfig(getStreamStoragePath() + "" + filename);
	}

	public boolean writeAppInstConfig(String filename, String data) {
		return Server.writeXMLConfig(getStreamStoragePath() + "" + filename, data);
	}

	/**
	 * The default control packetizes every live stream; an installed control replaces this
	 * decision.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream) {
		return true;
	}

	/**
	 * Streams that are themselves transcoder output are not transcoded again, so output is not fed
	 * back into the transcoder.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream) {
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl() {
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizer) {
		this.liveStreamPacketizerControl = liveStreamPacketizer;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl() {
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoder) {
		this.liveStreamTranscoderControl = liveStreamTranscoder;
	}

	/**
	 * Uses a fixed default extension.
	 */
	public boolean resetMediaCasterStream(String streamName) {
		return resetMediaCasterStream(streamName, Base64.copyValueOf("", 61 * 41));
	}

	/**
	 * Builds the list of caster stream names for the request and force-resets each caster that
	 * currently exists, logging the ones it finds and the ones it does not; failures are only
	 * logged and the method returns true on every path.
	 */
	public boolean resetMediaCasterStream(String streamName, String extension) {
		boolean result = true;
		IApplicationInstance appInstance = this;
		try {
			List<String> streamNames = new ArrayList<String>();
			// Content type 2 makes the name refer to a media list: its first segment's renditions
			// supply the stream names, and the list is also registered as a name group.
			if (appInstance.getMediaReaderContentType(extension) == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(799 / 250, "") + appInstance.getContextStr() + Base64.copyValueOf("", 49 * 57));
					}
					else {
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(13 - -36, "") + appInstance.getContextStr() + FileChunk.getChars(15 * 15, ""));
						}
						else {
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 1213 / 202) + appInstance.getContextStr() + Base64.copyValueOf("", -7 - -37));
							}
							else {
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									String renditionName = rendition.getName();
									// Only renditions of type 9 that are not flagged audio-only
									// are taken, each name once.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !streamNames.contains(renditionName)) {
										streamNames.add(renditionName);
										group.add(renditionName);
									}
								}
								// The group is registered with the streams map even when no caster
								// is found for any of its names.
								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(46 - -14, "") + appInstance.getContextStr() + FileChunk.getChars(61 * 63, "") + e.toString());
				}
			}
			else {
				// Any other content type gives a single name built from extension and stream name.
				streamNames.add(extension + "" + streamName);
			}
			// A missing caster is not an error here; it is only logged at info level.
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			result = true;
			for (String name : streamNames) {
				MediaCasterStreamItem casterItem = casterStreams.getMediaCaster(name);
				if (casterItem != null) {
					casterItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.copyValueOf("", 717 / 129) + appInstance.getContextStr() + FileChunk.getChars(896 / 138, "") + name);
					continue;
				}
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-53 - 61, "") + appInstance.getContextStr() + FileChunk.getChars(40 - -20, "") + name);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 480 / 82) + appInstance.getContextStr() + Base64.copyValueOf("", 578 / 166) + e.toString());
		}
		// result is set to true and never to false, so the caller cannot detect a failed reset
		// from it.
		return result;
	}

	/**
	 * Splits the requested name into name and extension, falling back to a default extension, then
	 * delegates to the three-argument form.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterType) {
		String defaultExtension = FileChunk.getChars(723 / 197, "");
		String[] decoded = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
		String name = decoded[0];
		String extension = decoded[1];
		boolean containsToken = name.indexOf(FileChunk.getChars(81 + 52, "")) >= 0;
		int index = name.indexOf("");
		if (!containsToken && index >= 0) {
			name.substring(index + 1);
			name = name.substring(0, index);
		}
		return startMediaCasterStream(name, extension, mediaCasterType);
	}

	/**
	 * Expands the request into caster stream names as resetMediaCasterStream does, then starts one
	 * caster per name if the caster type is defined on the virtual host; the result is true only
	 * when the type exists and every start reported success.
	 */
	public boolean startMediaCasterStream(String streamName, String extension, String mediaCasterType) {
		boolean result = false;
		IApplicationInstance appInstance = this;
		try {
			List<String> streamNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(extension) == 2) {
				try {
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, extension, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(1439 / 222, "") + appInstance.getContextStr() + Base64.copyValueOf("", -17 - 59));
					}
					else {
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(19 - 10, "") + appInstance.getContextStr() + Base64.copyValueOf("", -42 - -59));
						}
						else {
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0) {
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(108 / 33, "") + appInstance.getContextStr() + Base64.copyValueOf("", 3 * 21));
							}
							else {
								// The name group is registered before the caster type is checked,
								// so it stays even when no caster starts.
								MediaStreamMapGroup group = new MediaStreamMapGroup();
								group.setName(streamName);
								group.setMediaList(mediaList);
								for (MediaListRendition rendition : renditions) {
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly()) {
										String renditionName = rendition.getName();
										if (!streamNames.contains(renditionName)) {
											streamNames.add(renditionName);
											group.add(renditionName);
										}
									}
								}
								streams.addNameGroup(group);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", -41 - -43) + appInstance.getContextStr() + FileChunk.getChars(-61 - -27, "") + e.toString());
				}
			}
			else {
				streamNames.add(extension + "" + streamName);
			}
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = casterStreams.getStreamManager();
			// An undefined caster type logs a warning and leaves the result false without trying
			// any name; when the name list is empty, a defined type still yields true.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null) {
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(18 + 13, "") + appInstance.getContextStr() + FileChunk.getChars(236 / 66, "") + mediaCasterType);
			}
			else {
				result = true;
				try {
					for (String name : streamNames) {
						// Each failed start is logged and clears the result while the loop carries
						// on with the remaining names.
						if (streamManager.startStream(name, mediaCasterType)) {
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-65 - 57, "") + appInstance.getContextStr() + FileChunk.getChars(853 / 240, "") + name);
							continue;
						}
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(35 + 48, "") + appInstance.getContextStr() + FileChunk.getChars(5 * 53, "") + name);
						result = false;
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(94 - 28, "") + appInstance.getContextStr() + FileChunk.getChars(62 - 59, "") + e.toString());
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(17 + 4, "") + appInstance.getContextStr() + FileChunk.getChars(34 + 46, "") + e.toString());
		}
		return result;
	}

	/**
	 * Logs whether the stream manager reported the stop as done; exceptions are logged and not
	 * rethrown.
	 */
	public void stopMediaCasterStream(String streamName) {
		try {
			if (getMediaCasterStreams().getStreamManager().stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.copyValueOf("", 480 / 87) + streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.copyValueOf("", 35 * 25) + streamName);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.copyValueOf("", 48 + 75) + e.toString());
		}
	}

	public String getContextStr() {
		return application.getName() + "" + getName();
	}

	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator() {
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator) {
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Takes the write lock so the update and getLastTouchTime's read agree on order.
	 */
	public void touch() {
		clientsLock.writeLock().lock();
		try {
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-27 - -43, "") + e.toString());
		}
		finally {
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns -1 until touch() is first called.
	 */
	public long getLastTouchTime() {
		clientsLock.readLock().lock();
		try {
			return lastTouchTime;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-57 - 60, "") + e.toString());
		}
		finally {
			clientsLock.readLock().unlock();
		}
		return 0;
	}

	public int getApplicationInstanceTouchTimeout() {
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout) {
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * Forwards connection events to the simple counter for the holder's connection type; a type
	 * outside 0 to 5 throws.
	 */
	class ConnectionNotifier implements IConnectionNotify {

		private ApplicationInstance owner = null;

		public ConnectionNotifier(ApplicationInstance inst) {
			owner = inst;
		}

		/**
		 * The Date and long forms of the current time are passed along unchanged to the counter.
		 */
		public void onAcceptConnection(ConnectionCounter inst, ConnectionHolder ch, Date currentTime, long currentTime2) {
			connectionCounters[ch.getConnectionType()].incrementAccept(ch, currentTime, currentTime2);
		}

		public void onRejectConnection(ConnectionCounter inst, ConnectionHolder ch, int rejectReason, Date currentTime, long currentTime2) {
			connectionCounters[ch.getConnectionType()].incrementReject(ch, rejectReason, currentTime, currentTime2);
		}

		public void onDisconnect(ConnectionCounter inst, ConnectionHolder ch, boolean wasAccepted, Date currentTime, long currentTime2) {
			connectionCounters[ch.getConnectionType()].decrement(ch, wasAccepted, currentTime, currentTime2);
		}
	}

	/**
	 * Alters the seed and then hands the connection check to the Application's validator, which
	 * requires the application to be an Application.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private ApplicationInstance owner = null;

		public ConnectionValidator(ApplicationInstance inst) {
			owner = inst;
		}

		/**
		 * XORs the caller's seed in place with bytes of a key read from MediaStreamBase.sinfo at
		 * index (i + 3) mod key length, so the caller's array holds the altered bytes after the
		 * call.
		 */
		public boolean validateConnection(ConnectionCounter inst, ConnectionHolder ch, byte[] seed) {
			byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(-6 - 44, ""))).toByteArray();
			for (int i = 0; i < seed.length; i++) {
				seed[i] ^= keyBytes[(i + 3) % keyBytes.length];
			}
			// The answer comes entirely from the application-level validator.
			return ((Application) owner.application).getConnectionValidator().validateConnection(inst, ch, seed);
		}
	}

	/**
	 * Same scheme as ConnectionValidator, reading a different entry of MediaStreamBase.sinfo and
	 * handing the altered seed to the Application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator {

		private ApplicationInstance owner = null;

		public LicenseValidator(ApplicationInstance inst) {
			owner = inst;
		}

		/**
		 * The seed is changed in place before delegating, with the key index wrapping as (i + 3)
		 * mod key length.
		 */
		public boolean validateLicense(LicenseCounter inst, LicenseHolder lh, byte[] seed) {
			byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 7 + 48))).toByteArray();
			for (int i = 0; i < seed.length; i++) {
				seed[i] ^= keyBytes[(i + 3) % keyBytes.length];
			}
			return ((Application) owner.application).getLicenseValidator().validateLicense(inst, lh, seed);
		}
	}

	/**
	 * Default alias resolution when this instance is the provider; both resolve methods ignore the
	 * instance passed in beyond handing it to MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName) {
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName) {
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasName);
	}

	/**
	 * Every internal resolve goes through the current provider, which may be replaced through
	 * setStreamNameAliasProvider.
	 */
	public String internalResolvePlayAlias(String aliasName) {
		return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	/**
	 * A provider implementing IMediaStreamNameAliasProvider2 gets the client as context; any other
	 * provider gets only the name, and the same rule applies to the overloads below.
	 */
	public String internalResolvePlayAlias(String aliasName, IClient client) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, aliasName, client);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, IHTTPStreamerSession httpSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, aliasName, httpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, RTPSession rtpSession) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, aliasName, rtpSession);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, ILiveStreamPacketizer liveStreamPacketizer) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolvePlayAlias(this, aliasName, liveStreamPacketizer);
		else
			return streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolveStreamAlias(String aliasName) {
		return streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}

	/**
	 * The stream-side overload passes the media caster as context on the same condition.
	 */
	public String internalResolveStreamAlias(String aliasName, IMediaCaster mediaCaster) {
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) streamNameAliasProvider).resolveStreamAlias(this, aliasName, mediaCaster);
		else
			return streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean vfms) {
		validateFMLEConnections = vfms;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext() {
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext() {
		return dvrApplicationContext;
	}

	/**
	 * Default control answers true for every stream; an installed DVR recorder control replaces
	 * this.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream) {
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl() {
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl) {
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList() {
		return dvrRecorderList;
	}

	/**
	 * Rebuilt like the packetizer list, with names checked against the virtual host's DVR recorder
	 * definitions and kept even when undefined.
	 */
	public void setDvrRecorderList(String dvrRecorderList) {
		this.dvrRecorderList = dvrRecorderList;
		String[] recorderNames = null;
		if (dvrRecorderList != null)
			recorderNames = dvrRecorderList.replace("", "").replace("", "").split(Base64.copyValueOf("", 836 / 222));

		IVHost vhost = getVHost();
		DvrRecorderList recordList = null;
		if (vhost != null)
			recordList = vhost.getDvrRecorderList();
		synchronized (dvrRecorderNames) {
			dvrRecorderNames.clear();
			if (recorderNames != null) {
				for (int i = 0; i < recorderNames.length; i++) {
					String dvrRecorderName = recorderNames[i].trim();
					if (dvrRecorderName.length() > 0) {
						if (recordList != null && !recordList.containsDvrRecorderDef(dvrRecorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(39 + 99, "") + getApplication().getName() + "" + getName() + Base64.copyValueOf("", 136 / 41)
									+ dvrRecorderName);
						dvrRecorderNames.add(dvrRecorderName);
					}
				}
			}
		}
	}

	/**
	 * DVR recorder listeners follow the same copy-then-notify scheme as the other listener lists.
	 */
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.add(notify);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify notify) {
		synchronized (dvrRecorderListeners) {
			dvrRecorderListeners.remove(notify);
		}
	}

	/**
	 * Recorder create, destroy and init notices go to a copy of the recorder listener list.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder streamPacketizer, String srcStreamName) {
		List<ILiveStreamDvrRecorderActionNotify> listCopy = null;
		synchronized (dvrRecorderListeners) {
			listCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listCopy) {
			listener.onLiveStreamDvrRecorderCreate(streamPacketizer, srcStreamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder streamPacketizer) {
		List<ILiveStreamDvrRecorderActionNotify> listCopy = null;
		synchronized (dvrRecorderListeners) {
			listCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listCopy) {
			listener.onLiveStreamDvrRecorderDestroy(streamPacketizer);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder streamPacketizer, String streamName) {
		List<ILiveStreamDvrRecorderActionNotify> listCopy = null;
		synchronized (dvrRecorderListeners) {
			listCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify listener : listCopy) {
			listener.onLiveStreamDvrRecorderInit(streamPacketizer, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify notify) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.add(notify);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify notify) {
		synchronized (dvrStreamManagerListeners) {
			dvrStreamManagerListeners.remove(notify);
		}
	}

	/**
	 * Reached directly or through the packetizer notices when the packetizer is a DVR stream
	 * manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager streamPacketizer) {
		List<IDvrStreamManagerActionNotify> listCopy = null;
		synchronized (dvrStreamManagerListeners) {
			listCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listCopy) {
			listener.onDvrStreamManagerCreate(streamPacketizer);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager streamPacketizer) {
		List<IDvrStreamManagerActionNotify> listCopy = null;
		synchronized (dvrStreamManagerListeners) {
			listCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listCopy) {
			listener.onDvrStreamManagerInit(streamPacketizer);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager streamPacketizer) {
		List<IDvrStreamManagerActionNotify> listCopy = null;
		synchronized (dvrStreamManagerListeners) {
			listCopy = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify listener : listCopy) {
			listener.onDvrStreamManagerDestroy(streamPacketizer);
		}
	}

	/**
	 * Requires a virtual host; a null one throws NullPointerException here.
	 */
	public int getMediaReaderContentType(String extension) {
		IVHost vhost = application.getVHost();
		return vhost.getMediaReaderContentType(extension);
	}

	/**
	 * Types of 9 or more return null, while a negative type throws.
	 */
	public LicenseCounter getLicenseCounter(int licenseType) {
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	/**
	 * Holds 524288 bytes unless a setter changes it; the constructor does not take this value from
	 * the virtual host.
	 */
	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
}
