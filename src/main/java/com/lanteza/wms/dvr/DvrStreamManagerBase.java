/*
 * Turns an incoming live stream into versioned DVR stream stores, each recording chunks and
 * manifests into storage. It also serves those stores to players and to repeater edges. init
 * merges configuration and sets up encryption and storage. After that, incoming chunk and metadata
 * calls start recording on demand and pass data to the current recording store. The stores are
 * kept in a map keyed by a version number parsed from each store's stream name, and the highest
 * version marks the newest recording. Repeater updates are queued as sequence-numbered holders
 * under one lock, so readers can fetch what they have not yet seen. Recording and store listeners
 * are notified from copies of their lists, outside the main monitors.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply constructStreamStore; every other part of the store life cycle, including
 * registration, init, notification and shutdown, is driven from here.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{	
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
	
	protected boolean debugMethods = false;

	protected static final boolean debugRepeater = false;
	
	protected static boolean debugStoreNotifications = false; 
	
	protected static boolean debugRecordingNotifications = false;
	
	protected IDvrStreamStore recordingStore = null;			// define where to record
	
	protected IDvrStreamStore streamingStore = null;			// define where to stream to clients
	
	/**
	 * Sorted by version, so lastKey() is always the highest version. Writers lock the map itself,
	 * while getStreamStore and the version getters read it without that lock.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Guarded by its own monitor; notifications iterate over a copy, so a listener may add or
	 * remove listeners while it is being called.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();

	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * Filled in init by expanding environment variables in the application's storage path, using
	 * the map from buildEnvironmentMap.
	 */
	protected String dvrStorageDirectory = "";

	protected String archiveStrategy = "";
	protected int dvrWindowSeconds = 0;
	/**
	 * Kept at 3 or more; initProperties raises any smaller configured value back to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * These class-name fields hold their initial values only until initProperties runs, which
	 * replaces each with the property value or an empty string.
	 */
	protected String chunkReaderClass = FileChunk.getChars(414 / 125, "");
	protected String chunkWriterClass = FileChunk.getChars(716 / 163, "");
	protected String dvrFileSystemClass = FileChunk.getChars(114 + 69, "");
	protected String manifestPersisterClass = FileChunk.getChars(77 - 55, "");
	protected String manifestWriterClass = FileChunk.getChars(724 / 183, "");
	protected String manifestReaderClass = FileChunk.getChars(33 * 11, "");
	protected String chunkMemoryCacheClass = FileChunk.getChars(913 / 185, "");
	protected String dvrRecordingsLoaderClass = FileChunk.getChars(107 + 119, "");
	
	/**
	 * Decides which existing store a new recording reuses and which archived stores are deleted;
	 * with null, startRecording skips the archive cleanup.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	
	/**
	 * Guards the repeater holder list and its sequence counter, and serialises reset, purge and
	 * add-entry calls on stores.
	 */
	protected Object lock = new Object();
	
	/**
	 * Incremented just before each holder is appended, so holder sequences rise by exactly one.
	 * getRepeaterItemsDvr depends on this to turn a sequence into a list index.
	 */
	private long repeaterSequence = 0;		
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();
	
	/**
	 * True when the application instance has a non-empty DVR recorder list; only then can this
	 * manager create, start or stop recordings.
	 */
	protected boolean isRecorder;
	
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Set by initStorage; loadArchivedStore refuses to load anything while it is false.
	 */
	protected boolean hasStorage;

	private boolean debugStackTraces = false;
	
	public DvrStreamManagerBase()
	{
		super();
		// override default timeout of 5 minutes
		this.streamTimeout = 300000;
		// Startup timeout of 60000 ms, which checkTimeout applies while no stream update has
		// arrived yet.
		this.streamStartupTimeout = 60000;
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(47 * 29, ""),Base64.copyValueOf("", 10 - -8),getContextStr(),streamName,packetizerName,appInstance,packItem));

		// Must run first: buildEnvironmentMap and the lookups below read appInstance, which the
		// superclass sets here.
		super.init(streamName, packetizerName, appInstance, packItem);
		
		IVHost vhost = appInstance.getVHost();
		
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();
		
		Map<String, String> envMap = buildEnvironmentMap();
		this.dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(appContext.getStorageDir(), envMap);
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 328 / 88),Base64.copyValueOf("", 61 - 62),getContextStr(),dvrStorageDirectory));
		
		this.storeItemName = appContext.getStoreName();
		
		DvrStoreList dvrStoreList = vhost.getDvrStoreList(); 
		// Without a store name, dvrStoreItem stays null, and initStorage later reports no storage.
		if (this.storeItemName != null)
		{
			this.dvrStoreItem = dvrStoreList.getDvrStoreDef(this.storeItemName);
			if (this.dvrStoreItem == null)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(798 / 142, "")+this.storeItemName);
		}
		this.isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());
		
		this.archiveStrategy = appContext.getArchiveStrategy();
		this.dvrWindowSeconds = appContext.getWindowDuration();
		
		// The field is set from the vhost's packetizer definition found by name, not from the
		// packItem argument, which goes only to the superclass.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: initEncryption reads the encryption settings loaded here, and initStorage
		// reads the file system class loaded here.
		initProperties();

		initEncryption();

		initStorage();
	}

	/**
	 * Decides hasStorage. A recorder creates the storage location if it is missing. A player-only
	 * manager just checks that it exists and logs a warning if not.
	 */
	protected void initStorage()
	{
		this.hasStorage = false;
		
		if (dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
			
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
					this.hasStorage = true;
				else
				{
					// hasStorage follows the result of createFileSystem, so a failed creation
					// leaves the manager without storage.
					this.hasStorage = fileSystem.createFileSystem();
					if (!this.hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(29 * 39, ""),FileChunk.getChars(5 + 76, ""),this.getContextStr(),fileSystem.getBasePath()));
				}
			}
			else
			{
				this.hasStorage = fileSystem.doesFileSystemExist();
				if (!this.hasStorage)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(7 * 7, ""),FileChunk.getChars(59 * 39, ""),this.getContextStr(),fileSystem.getBasePath()));
			}
		}
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(33 * 49, ""),FileChunk.getChars(41 + 94, ""),this.getContextStr(),this.storeItemName,this.isRecorder,this.hasStorage));
	}
	
	/**
	 * Merges properties in layers, packetizer first, then DVR store, then application DVR
	 * properties. A later putAll overwrites the same key, so application-level values win.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());
			
		logger.info(Base64.copyValueOf("", 1220 / 230)+properties);

		// Example: a configured value of 1 logs a warning and becomes 3; a missing key gives 3.
		this.dvrMinimumAvailableChunks = properties.getPropertyInt(FileChunk.getChars(49 * 55, ""), 3);
		if (this.dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.copyValueOf("", 53 + 64),Base64.copyValueOf("", 144 / 33),this.dvrMinimumAvailableChunks,3));
			this.dvrMinimumAvailableChunks = 3;
		}

		// These three default to the field's current value, so a missing key leaves null or false
		// unchanged.
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.getChars(51 * 33, ""), dvrEncryptionRepeaterSharedSecret);

		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.getChars(12 + 11, ""), cupertinoEncryptionBaseURL);
			
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(513 / 78, ""), cupertinoEncryptionAPIBased);

		// The component class names fall back to an empty string when their property is absent.
		this.chunkReaderClass = properties.getPropertyStr(Base64.copyValueOf("", 110 - 34), ""); 
		this.chunkWriterClass = properties.getPropertyStr(Base64.copyValueOf("", 106 - 35), "");
		this.dvrFileSystemClass = properties.getPropertyStr(Base64.copyValueOf("", 39 * 13), "");
		this.manifestPersisterClass = properties.getPropertyStr(FileChunk.getChars(-22 - -58, ""), "");
		this.manifestWriterClass = properties.getPropertyStr(Base64.copyValueOf("", -59 - -2), "");
		this.manifestReaderClass = properties.getPropertyStr(Base64.copyValueOf("", 30 - -26), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.getChars(9 * 55, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.copyValueOf("", 657 / 131), "");
		
		// The debug flags are read last, so the debugMethods logging in init before this call
		// still sees the field default of false.
		this.debugMethods = properties.getPropertyBoolean(FileChunk.getChars(1205 / 222, ""), false);
		this.debugStackTraces = properties.getPropertyBoolean(Base64.copyValueOf("", 1525 / 243), false);
	}
	
	
	/**
	 * Supplies four substitution values for the storage path: vhost name, vhost home path,
	 * application name and application instance name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();
				
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Base64.copyValueOf("", 31 * 39), vhost.getName());
		envMap.put(Base64.copyValueOf("", 63 * 7), vhost.getHomePath());
		envMap.put(FileChunk.getChars(-65 - -28, ""), appInstance.getApplication().getName());
		envMap.put(FileChunk.getChars(62 + 59, ""), appInstance.getName());

		return envMap;
	}
	

	public String getStreamBaseName()
	{
		return streamName;
	}
	
	public String getPacketizerName()
	{
		return this.packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return this.recordingStore;
	}
	
	/**
	 * On a non-recorder every call, including one with null, is ignored apart from a warning.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (debugStackTraces)
		{
			Exception e = new Exception(FileChunk.getChars(880 / 150, ""));
			String stackTraceStr = DebugUtils.stackTraceToString(e);
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 52 - 7),Base64.copyValueOf("", 47 * 23),getContextStr(),recordingStore,stackTraceStr));
		}
		
		if (isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 930 / 139),Base64.copyValueOf("", 49 * 21),getContextStr()));
	}
	
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(60 + 8, ""),Base64.copyValueOf("", -20 - 58),getContextStr(),streamingStore));
		
		this.streamingStore = streamingStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(245 / 48, ""),FileChunk.getChars(17 - 19, ""),getContextStr(),streamingStore));
			
		return this.streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name. A negative version or an
	 * already-used version is rejected with a warning, and the first store registered for a
	 * version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		
		String streamName = streamStore.getStreamName();

		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 3 * 33),Base64.copyValueOf("", 15 * 39),getContextStr(),version,streamName));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(121 + 105, ""),FileChunk.getChars(75 - 10, ""),getContextStr(),streamName));
			return;
		}
		// The duplicate check above runs outside this lock, so only the put itself is serialised
		// on the map.
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}
	}
	
	/**
	 * Unregisters by parsed version. If the store's name matches the recording store or the
	 * default streaming store, that reference is cleared too, so neither keeps pointing at a
	 * removed store.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 26 - 18),FileChunk.getChars(-5 - 4, ""),getContextStr(),streamStore));

		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		if (this.streams.containsKey(version))
			this.streams.remove(version);
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 609 / 106),Base64.copyValueOf("", 117 - 115),getContextStr(),streamName));
			
		
		if (getRecordingStreamStore() != null)
		{
			if (streamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);
		}
		
		if (getDefaultStreamingStore() != null)
		{
			if (streamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}

	public List<IDvrStreamStore> getStreamStores()
	{
		// return a copy so caller can safely modify
		return new ArrayList<IDvrStreamStore>(this.streams.values());
	}

	/**
	 * Example: with versions {0, 2, 5} registered, this returns the store under 5; an empty map
	 * gives null.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		if (this.streams == null || this.streams.isEmpty())
			return null;
			
		return this.streams.get(this.streams.lastKey());
	} 

	/**
	 * Returns -1 when no store exists, so createNextStreamName starts numbering at version 0.
	 */
	public int getHighestVersion()
	{
		if (this.streams == null || this.streams.isEmpty())
			return -1;
			
		return this.streams.lastKey();
	} 
	
	
	/**
	 * Looks up by parsed version only, so any name that parses to the same version finds the same
	 * store. Every lookup also refreshes the stream's activity time through touch.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;
		
		touch();
		
		if (this.streams != null)
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return this.streams.get(version);
		}
				
		return null;
	}

	
	/**
	 * Picks a store in this order: the current recording store, then one chosen by the version
	 * handler, then a newly created next-version store. Once the store starts, it becomes both the
	 * recording and the default streaming store.
	 */
	public IDvrStreamStore startRecording()
	{	
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 987 / 215),Base64.copyValueOf("", 91 + 72),getContextStr(),this));
		
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(21 * 57, ""),FileChunk.getChars(-21 - -51, ""),getContextStr()));
			return null;
		}

		// Checked before taking the monitor, so two racing callers can both get past it; the reuse
		// of the recording store inside the block keeps them on the same store.
		if (isRecording())
		{	
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1259 / 242, ""),FileChunk.getChars(5 * 33, ""),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();
			
			if (streamStore == null)
			{
				IDvrStreamVersionHandler handler = getStreamVersionHandler();
				
				streamStore = handler.determineExistingStoreForRecording(this, streamName);				
			}
						
			if (streamStore == null)
			{
				String streamNameVersioned = createNextStreamName();
				
				streamStore = createStreamStore(streamNameVersioned);
				
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(12 - -44, ""),Base64.copyValueOf("", 110 + 86),getContextStr(),streamNameVersioned));
					return null;
				}	
			}
			
			// If the store refuses to start, the method returns null without setting it as the
			// recording store, but a newly created store stays registered in the map.
			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(654 / 177, ""),Base64.copyValueOf("", 38 - -61),getContextStr(),streamStore.getStreamName()));
				return null;
			}
						
			setRecordingStreamStore(streamStore); 
			
			setDefaultStreamingStore(streamStore);
		
			// The store takes on the manager's encryption state so its output matches the keys in
			// use.
			streamStore.setHasEncryption(hasEncryption());
			
			if (this.streamVersionHandler != null)
			{
				// Works on a copy of the map's values minus the new recording store, so deleting
				// archives cannot remove the store that is about to record.
				List<IDvrStreamStore> archivedStores = getStreamStores();
				
				archivedStores.remove(streamStore);
				
				removeStoresOnRecord(archivedStores);
			}
		}
		
		// Listeners are called after the monitor is released, so a listener that calls back into
		// this manager cannot block on it.
		notifyRecordingStarted(streamStore);

		return streamStore;	
	}
	
	/**
	 * Each store the handler approves is deleted by name through deleteArchivedStore, which also
	 * unregisters it from the map.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> archivedStores)
	{
		if (this.streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore streamStore : archivedStores)
		{
			String archivedStreamName = streamStore.getStreamName();
			
			if (this.streamVersionHandler.shouldDeleteArchivedStream(this, streamStore))
				deleteArchivedStore(archivedStreamName);			
		}
	}

	
	/**
	 * Example: with versions 0 to 2 registered the new name carries version 3; with none it
	 * carries 0.
	 */
	private final String createNextStreamName()
	{
		int version = getHighestVersion();
		
		return String.format(FileChunk.getChars(83 + 113, ""), this.streamName, version+1);
	}
		
	
	/**
	 * Stops the store and clears the recording reference. The store stays registered and remains
	 * the default streaming store, so players can keep using it.
	 */
	public IDvrStreamStore stopRecording()
	{			
		IDvrStreamStore recordingStreamStore = null;

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 487 / 147),Base64.copyValueOf("", 63 - -14),getContextStr(),this));


		if (!isRecorder)
		{	
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(27 + 123, ""),Base64.copyValueOf("", 177 / 42),getContextStr()));
			return null;
		}
		
		synchronized(this)
		{	
			recordingStreamStore = getRecordingStreamStore();
			if (recordingStreamStore == null)
				return null;
			
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(33 * 15, ""),Base64.copyValueOf("", 46 - 12),getContextStr()));
				return null;
			}
			
			IDvrStreamStore streamStore = recordingStreamStore;			
			if (!streamStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 20 + 12),FileChunk.getChars(-30 - -45, ""),getContextStr(),streamStore.getStreamName()));
				return null;
			}
						
			setRecordingStreamStore(null); 
		}
		
		notifyRecordingStopped(recordingStreamStore);
		
		return recordingStreamStore;
	}

	
	/**
	 * Leaves the recording store in place; while it reports paused, storeChunks and
	 * storeOnMetadata drop incoming data.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 75 + 96),Base64.copyValueOf("", 621 / 104),getContextStr(),this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 143 / 37),FileChunk.getChars(101 - 71, ""),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(63 - -16, ""),FileChunk.getChars(19 * 45, ""),getContextStr()));
				return null;
			}
			
			if (!streamStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 1 + 91),Base64.copyValueOf("", 35 * 59),getContextStr(),streamStore.getStreamName()));
				return null;
			}
			
		}
	
		notifyRecordingPaused(streamStore);
		
		return streamStore;
	}
	

	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 16 - -57),FileChunk.getChars(54 - -45, ""),getContextStr(),this));
		
		if (!isRecorder)
		{	
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 11 * 17),Base64.copyValueOf("", 46 - -53),getContextStr()));
			return null;
		}
		
		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 751 / 194),FileChunk.getChars(-49 - 26, ""),getContextStr()));
				return null;
			}
			
			if (!streamStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 35 - 13),FileChunk.getChars(15 * 15, ""),getContextStr(),streamStore.getStreamName()));
				return null;
			}
			
		}
	
		notifyRecordingResumed(streamStore);
		
		return streamStore;
	}

		
	
	/**
	 * Rebuilds a store from storage. The three flags come from the given holder and default to
	 * false. They are applied even when the stored manifest fails to load, in which case the store
	 * keeps an empty manifest.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{	
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -35 - -47),FileChunk.getChars(3 * 29, ""),getContextStr()));
			return null;
			
		}
		boolean canRecord = manifestHolder.getPropertyBoolean(FileChunk.getChars(13 * 19, ""), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(Base64.copyValueOf("", 47 * 29), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(FileChunk.getChars(31 - 2, ""), false);		
	
		IDvrStreamStore streamStore = null;
		synchronized(this)
		{		
			// createStreamStore also registers the store and runs its init and create
			// notifications before the manifest is imported.
			streamStore = createStreamStore(streamName);
		
			if (streamStore != null)
			{
				IDvrFileSystem fileSystem = streamStore.getFileSystem();
				DvrManifestReader mmReader = new DvrManifestReader(fileSystem, appInstance);	
				if (mmReader.loadManifestFromFileSystem())
				{			
					IDvrManifest manifest = mmReader.getManifest();
					DvrManifestHolder mainManifestHolder = mmReader.getMainManifestInfo();						
					streamStore.getManifest().importManifest(manifest, false);
					// The chunk group duration comes from the manifest read off disk, not from the
					// holder passed in; a value of 0 or less keeps the chunker's own setting.
					int chunkGroupDuration = mainManifestHolder.getPropertyInt(Base64.copyValueOf("", -3 - -32), 0);
					if (chunkGroupDuration > 0)
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
				}

				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);
			}
		}
		
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);
		
		return streamStore;
	}
	
	/**
	 * Unregisters the store, renames its folder to an unused name and hands the renamed folder to
	 * the handler thread pool for removal. A new store with the same name can then be created at
	 * once.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(17 * 23, ""),FileChunk.getChars(272 / 54, ""),getContextStr(),streamName));
				
		IDvrStreamStore bgStreamStore = getStreamStore(streamName);
		if (bgStreamStore != null)
			removeStreamStore(bgStreamStore);
					
		try
		{
			String contextStr = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			String bgStreamName = determineUniqueDeleteFolderName(fileSystem, streamName);

			// If the rename fails, the background deletion targets the original folder name
			// instead.
			if (fileSystem.rename(streamName, bgStreamName))
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -28 - -61),FileChunk.getChars(38 - -49, ""),getContextStr(),streamName,bgStreamName));				
			else
				bgStreamName = streamName;
			
			// this filesystem will have new storedir = basepath/app/streamname
			IDvrFileSystem bgFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr+IDvrFileSystem.separator+bgStreamName);
		
			// The runnable gets the looked-up store even when it is null, together with a file
			// system rooted at the folder being deleted.
			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, bgStreamStore, bgFileSystem));		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 39 - 16),Base64.copyValueOf("", 750 / 112),getContextStr()));
		}
	}

	
	/**
	 * The first candidate is the folder name with one suffix. After that it tries the name plus a
	 * counter from 0 upward plus another suffix, and returns the first candidate that does not
	 * exist. Example: if the first candidate and the counter-0 candidate both exist, the counter-1
	 * candidate is returned.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String folderName)
	{
		String deleteFolderName = folderName+FileChunk.getChars(38 - -12, "");
		
		if (!fileSystem.exists(deleteFolderName))
			return deleteFolderName;

		int cnt = 0;
		do
		{
			deleteFolderName = folderName+""+cnt+Base64.copyValueOf("", 84 + 76);
			if (!fileSystem.exists(deleteFolderName))
				break;
			
			cnt++;
		}
		while (true);
		
		return deleteFolderName;
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 97 + 112),FileChunk.getChars(974 / 164, ""),getContextStr(),stream));
		
		super.resetStream(stream);
	}

	/**
	 * Resets the stream through the no-argument resetStream, not through the superclass reset.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(5 * 43, "")+getContextStr()+"");
		
		resetStream();
	}
	
	
	/**
	 * Resets the recording store under lock so the reset cannot interleave with repeater manifest
	 * changes. Listeners are notified even when there is no recording store, in which case they
	 * receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 45 - 6),FileChunk.getChars(24 + 78, ""),getContextStr()));
		
		IDvrStreamStore recordingStreamStore = getRecordingStreamStore();
		if (recordingStreamStore != null)
		{
			synchronized (this.lock)
			{
				recordingStreamStore.reset();
			}
		}	
		
		notifyRecordingReset(recordingStreamStore);
	}
	
	
	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for a non-recorder or when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}
	
	
	/**
	 * Builds and registers a store under the object monitor; any exception from
	 * constructStreamStore is logged and gives null. Outside the monitor, listeners see the create
	 * event before init runs and the init event after it. The store is initialised and returned
	 * even if addStreamStore declined to register it.
	 */
	protected IDvrStreamStore createStreamStore(String streamNameVersioned)
	{
		if (debugStackTraces)
		{
			Exception e = new Exception(Base64.copyValueOf("", 708 / 207));
			String stackTraceStr = DebugUtils.stackTraceToString(e);
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 41 + 85),Base64.copyValueOf("", 63 + 123),getContextStr(),streamNameVersioned,stackTraceStr));
		}

		IDvrStreamStore streamStore = null;
		synchronized(this)
		{
			try
			{
				streamStore = constructStreamStore(streamNameVersioned);			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(62 - -3, ""),Base64.copyValueOf("", 59 + 20),getContextStr(),streamName,e.toString()));
			}
			
			if (streamStore != null)
				addStreamStore(streamStore);
		}
		
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			
			streamStore.init();
			
			notifyDvrStreamStoreInit(streamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(58 - -15, ""),Base64.copyValueOf("", 15 * 37),getContextStr(),streamStore));		
		}
		
		return streamStore;
	}

	
	/**
	 * The returned store's stream name must parse to a non-negative, unused version, or
	 * addStreamStore leaves it unregistered.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamNameVersioned);

	/**
	 * Shuts down the recording store first and then every other registered store. The identity
	 * check prevents the recording store from being shut down twice.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 52 + 78),FileChunk.getChars(47 * 27, ""),getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore rs = getRecordingStreamStore();
		
		if (rs != null)
			this.shutdownStore(rs);
		
		List<IDvrStreamStore> allStores = getStreamStores();
		if (allStores.isEmpty())
			return;
		
		for (IDvrStreamStore streamStore : allStores)
		{
			if (streamStore == rs)
				continue;
			
			this.shutdownStore(streamStore);			
		}		
	}
	
	
	/**
	 * Repeater origins and edges never time out here. Otherwise the startup timeout applies until
	 * a first update arrives, and the stream timeout applies after that.
	 */
	@Override
	protected void checkTimeout(long now)
	{
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;
		
		boolean timedOut = false;
		synchronized(this.timeoutLock)
		{
			if (this.lastStreamUpdate == -1)
			{
				// Example: the first check at t=1000 only records the start time; a check at
				// t=62000 finds 61000 ms elapsed, more than 60000, and times out.
				if (this.lastStreamStartTime == -1)
					this.lastStreamStartTime = now;
				else
				{
					if ((now - this.lastStreamStartTime) > this.streamStartupTimeout)
						timedOut = true;
				}
			}
			else if ((now - this.lastStreamUpdate) > this.streamTimeout)
			{
				timedOut = true;
			}	
		}
			
		// Removing the recorder and packetizer happens outside timeoutLock, so that removal cannot
		// block on the lock from within this check.
		if (timedOut)
		{ 
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	
	/**
	 * Shutdown, unregistration and the destroy notification run in that order, so listeners see a
	 * store that is already shut down and gone from the map.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		
		removeStreamStore(streamStore);
			
		notifyDvrStreamStoreDestroy(streamStore);
	}
	
	
	/**
	 * Data is dropped while paused or when recording cannot be started, for example on a
	 * non-recorder.
	 */
	public void storeChunks(int videoType, DvrPacketHolder videoData, int audioType, DvrPacketHolder audioData, int videoIFrameCount, DvrPacketHolder metadata)
	{
		touch();

		if (isRecordingPaused())
			return;
		
		if (!isRecording())			// this will attempt to start recording (and create stream store)
			startRecording();
		
		if (!isRecording())
			return;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(19 * 25, ""),FileChunk.getChars(49 * 19, ""),FileChunk.getChars(47 * 27, ""),getContextStr()));
			return;
		}

		// The chunk id is advanced and keys rotated before the encryption list is collected, so
		// each chunk carries the keys current for its own id.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptionList = getCurrentEncryptions();
		if (audioData != null)
			audioData.addEncryptions(encryptionList);
		if (videoData != null)
			videoData.addEncryptions(encryptionList);
		
		streamStore.storeChunks(videoType, videoData, audioType, audioData, videoIFrameCount, metadata);
	}

	public void storeOnMetadata(long timecode, AMFPacket amfPacket)
	{
		touch();
		
		if (isRecordingPaused())
			return;

		// A null packet is rejected after the pause check, so a paused recording drops nulls
		// without a warning.
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 690 / 179),Base64.copyValueOf("", 27 - 42),FileChunk.getChars(-24 - -49, ""),getContextStr()));
			return;
		}
	
		if (!isRecording())		// this will attempt to start recording (and create stream store)
			startRecording();
			
		if (!isRecording())
			return;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 190 / 62),Base64.copyValueOf("", 57 + 36),FileChunk.getChars(63 - -13, ""),getContextStr()));
			return;
		}
			
			
		streamStore.storeOnMetadata(timecode, amfPacket);
	}
	
	
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.add(listener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized(this.dvrRecordingListeners)
		{
			this.dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * Taken under the list's monitor so callbacks can run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		synchronized(this.dvrRecordingListeners)
		{
			return new ArrayList<IDvrRecordingListener>(this.dvrRecordingListeners);
		}
	}
	
	/**
	 * Each notifier calls listeners one by one on the caller's thread; an exception from one
	 * listener stops the remaining ones.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-33 - 52, "")+streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStarted(this, streamStore);
		}			
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 57 * 25)+streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingPaused(this, streamStore);
		}			
	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(1360 / 246, "")+streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingResumed(this, streamStore);
		}			
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(28 + 112, "")+streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingReset(this, streamStore);
		}			
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 3 + 12)+streamStore);

		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.recordingStopped(this, streamStore);
		}			
	}

	/**
	 * Public so stores can report a change in their time range to recording listeners.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long startMin, long startMax, long endMin, long endMax)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(606 / 120, ""),streamStore,startMin,startMax,endMin,endMax));
		
		for (IDvrRecordingListener listener : copyRecordingListeners())
		{
			listener.timeReset(this, streamStore, startMin, startMax, endMin, endMax);
		}				
	}
		
		
	// IDvrStoreListener
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			 this.dvrStoreListeners.add(listener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized(this.dvrStoreListeners)
		{
			this.dvrStoreListeners.remove(listener);
		}
	}

	public void notifyDvrStreamStoreCreate(IDvrStreamStore storeInfo)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 64 + 116)+storeInfo);

		for (IDvrStoreListener listener : copyStoreListeners())
		{			
			listener.dvrStreamStoreCreate(this, storeInfo);
		}
	}

	public void notifyDvrStreamStoreInit(IDvrStreamStore storeInfo)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 9 - -64)+storeInfo);

		for (IDvrStoreListener listener : copyStoreListeners())
		{			
			listener.dvrStreamStoreInit(this, storeInfo);
		}
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore storeInfo)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(974 / 176, "")+storeInfo);

		for (IDvrStoreListener listener : copyStoreListeners())
		{			
			listener.dvrStreamStoreDestroy(this, storeInfo);
		}
	}
	
	
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore storeInfo)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-16 - 17, "")+storeInfo);

		for (IDvrStoreListener listener : copyStoreListeners())
		{			
			listener.dvrStreamStorageLoaded(this, storeInfo);
		}
	}

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore loadedStreamStore, IDvrFileSystem bgFileSystem, boolean hadError)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(61 - -55, "")+hadError+Base64.copyValueOf("", 48 - 32)+loadedStreamStore+FileChunk.getChars(9 * 3, "")+bgFileSystem);

		for (IDvrStoreListener listener : copyStoreListeners())
		{			
			listener.dvrStreamStorageDeleted(this, loadedStreamStore, bgFileSystem, hadError);
		}
	}

	
	/**
	 * Copy made under the store-listener monitor, so notification loops never iterate the live
	 * list.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		synchronized(this.dvrStoreListeners)
		{
			return new ArrayList<IDvrStoreListener>(this.dvrStoreListeners);				
		}
	}


	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}
	

	public int getMinimumAvailableChunks()
	{
		return this.dvrMinimumAvailableChunks;
	}

	
	public String getArchiveStrategy()
	{
		return this.archiveStrategy;
	}
	
	public String getDvrStorageDir()
	{
		return this.dvrStorageDirectory;
	}
	
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return this.streamVersionHandler;
	}
	
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		this.streamVersionHandler = handler;
	}
	
	
	public String getChunkReaderClass()
	{
		return this.chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return this.chunkWriterClass;
	}
	
	public String getDvrFileSystemClass()
	{
		return this.dvrFileSystemClass;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}
	
	
	@Override
	public void startStream(IMediaStream stream)
	{		
		super.startStream(stream);	
	}

	/**
	 * Packets handed to this method are ignored; recorded data arrives only through storeChunks
	 * and storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", 43 * 25),FileChunk.getChars(22 - -10, ""),getContextStr(),stream.getName()));		
	}
	
	/**
	 * Packets only keep the stream alive; they are not stored here.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}

	
	/**
	 * The sequence of the newest holder, or -1 when none has been queued.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(this.lock)
		{
			int size = this.repeaterHolders.size();
			if (size > 0)
				lastSeq = this.repeaterHolders.get(size-1).getSequence();
		}
		
		return lastSeq;
	}
	
	
	/**
	 * Used on the repeater path: an unknown stream gets a new playable store, and a known one is
	 * reset. Then a kind-4 holder carrying the whole manifest is queued for edges.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.copyValueOf("", -15 - 40),Base64.copyValueOf("", 33 * 49),getContextStr(),this.isRepeater));

		this.touch();

		// This holds lock while createStreamStore takes the object monitor; code that holds the
		// monitor must not then wait for lock, or the two orders could deadlock.
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(streamName);
				streamStore.setCanRecord(this.isRecorder);
				streamStore.setCanPlay(true);
				
				// The first store created this way becomes the default streaming store; later ones
				// do not replace it.
				if (this.getDefaultStreamingStore() == null)
					this.setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}
			
			this.repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, repeaterSequence, streamName, manifest);
			this.repeaterHolders.add(repeaterHolder);
		}
		
	}
	
	
	
	/**
	 * Builds a starting snapshot for a new reader. It adds a kind-4 holder with the default
	 * store's manifest, then the manifest's entries in a fixed order of entry types. Every holder
	 * is tagged with the current last sequence, so the reader can continue with
	 * getRepeaterItemsDvr from there.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> currentRepeaterHolders)
	{	
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 831 / 178),FileChunk.getChars(-25 - 35, ""),getContextStr(),streamStore));
			return;
		}

		IDvrManifest manifest = streamStore.getManifest();
		long lastSequence = getRepeaterLastSeqence();
		String storeStreamName = streamStore.getStreamName();
		
		currentRepeaterHolders.add(new DvrRepeaterHolder(4, lastSequence, storeStreamName, manifest));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(999));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(0));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(998));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(8));

		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(9));
	
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeStreamName, lastSequence, currentRepeaterHolders, manifest.getAllEntries(18));
	}
	
	
	/**
	 * A null or empty range group or a null stream name is rejected. A missing store is only
	 * logged, and the purge holder is still queued so edges apply the purge anyway.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup)
	{
		touch();
		
		if (entryRangeGroup == null || entryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1161 / 186, ""),FileChunk.getChars(119 + 22, ""),getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 55 - 21),FileChunk.getChars(196 / 59, ""),getContextStr(),streamName));
			return;
		}
		
		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", -39 - 38),FileChunk.getChars(119 + 24, ""),getContextStr(),streamName));
			}
			else
			{
				streamStore.purgeEntries(entryRangeGroup);
			}
					
			// Queued as kind 6 carrying the range group, under the same lock as the store change,
			// so the queue order matches the order of changes.
			this.repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, repeaterSequence, streamName, entryRangeGroup);
			this.repeaterHolders.add(repeaterHolder);		
		} 
	}
	
	
	/**
	 * The same as purgeManifestEntries, but stores the entries and queues a kind-5 holder that
	 * carries them.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> manifestEntries)
	{
		touch();
		
		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(973 / 145, ""),FileChunk.getChars(155 / 34, ""),getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.copyValueOf("", 96 - 33),Base64.copyValueOf("", 1041 / 228),getContextStr(),streamName));
			return;
		}

		synchronized(this.lock)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 14 + 96),Base64.copyValueOf("", 898 / 247),getContextStr(),streamName));
			}
			else
			{
				streamStore.addManifestEntries(manifestEntries);
			}	
					
			this.repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5, repeaterSequence, streamName, manifestEntries);
			this.repeaterHolders.add(repeaterHolder);
		}
	}
	
	
	
	/**
	 * A negative sequence returns every queued holder. Otherwise the index is the sequence minus
	 * the first holder's sequence. Example: holders 1 to 5 and lastRead 3 give index 2, so holders
	 * 3, 4 and 5 are returned, including the one matching lastRead. A sequence below the first
	 * holder's returns nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> currentRepeaterHolders, long lastReadRepeaterSequenceValue)
	{	
		synchronized(this.lock)
		{	
			if (lastReadRepeaterSequenceValue < 0)
				currentRepeaterHolders.addAll(this.repeaterHolders);
			else
			{
				int size = this.repeaterHolders.size();
				if (size > 0)
				{					
					int startIndex = (int) (lastReadRepeaterSequenceValue - this.repeaterHolders.get(0).getSequence());
					if (startIndex >= 0)
					{
						for (int i = startIndex; i < size; i++)
						{
							currentRepeaterHolders.add(this.repeaterHolders.get(i));
						}
					}
				}
			}
		}
	}

	
	
	
	/**
	 * Guards replacement of cupertinoEncInfo during init and key rotation.
	 */
	protected Object encLock = new Object();
	/**
	 * Raised once per storeChunks call and passed to key rotation as the chunk id.
	 */
	protected int nextChunkId = 0;
	
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected String dvrEncryptionRepeaterSharedSecret = null;

	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
		
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}
	
	/**
	 * Builds a new list each call, Cupertino info first and PlayReady second, leaving out
	 * whichever is absent.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptionInfo = new ArrayList<IDvrEncryptionInfo>();
		if (cupertinoEncInfo != null)
			encryptionInfo.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			encryptionInfo.add(playReadyKeyInfo);
		
		return encryptionInfo;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys rotate; PlayReady info is fixed once initPlayReadyEncryption has run.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoKeys(chunkId);
	}
	

	protected boolean hasEncryption()
	{
		return (hasCupertinoEncryption() || hasPlayReadyEncryption());
	}
	
	/**
	 * Counts as encrypted on configuration alone, even if initialisation produced no key info.
	 */
	protected boolean hasCupertinoEncryption()
	{		
		return (cupertinoEncryptionAPIBased || this.cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null);
	}

	
	protected boolean hasPlayReadyEncryption()
	{
		return (playReadyKeyInfo != null);
	}
	
	
	/**
	 * Takes key info from one of three sources. With API-based mode, a module callback fills it
	 * with chunk id -1. Otherwise, with a base URL set, it builds the info from the vhost key for
	 * this stream. Otherwise it uses existing packetizer encryption info. Only valid or non-null
	 * results are stored.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo modEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, modEncInfo, -1, 1);
			if (modEncInfo.isValid())
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = modEncInfo;
				}
			}
		}		
		else if (this.cupertinoEncryptionBaseURL != null)
		{
			byte[] secretKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (secretKey != null)
			{
				// Modules are told about the key before the key URL and info are built.
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, secretKey);
				
				String cupertinoEncryptionBaseURL = this.cupertinoEncryptionBaseURL;
				if (!cupertinoEncryptionBaseURL.endsWith("")) 
					cupertinoEncryptionBaseURL += "";
				
				// The key URL joins the base URL, application name, instance name, URL-encoded
				// stream name and a fixed suffix.
				String encKeyUrl = cupertinoEncryptionBaseURL+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+FileChunk.getChars(-23 - -44, ""); 
				
				synchronized(encLock)
				{
					// The key is stored both as a hex string and as raw bytes, and marked internal
					// because it came from the vhost rather than a module.
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(secretKey), secretKey, encKeyUrl);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = encInfo;
				}
			}
		}	
		
		CupertinoEncInfo localEncInfo = null;
		synchronized(encLock)
		{
			localEncInfo = cupertinoEncInfo;
		}
		if (localEncInfo != null)
		{
			if (localEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", -2 - -43)+getContextStr()+Base64.copyValueOf("", 7 * 49)+localEncInfo.getEncKey().substring(28));
			if (localEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(logClass).info(Base64.copyValueOf("", 113 - 35)+getContextStr()+Base64.copyValueOf("", 1146 / 184)+localEncInfo.getEncUrl());		
		}
	}
		
	/**
	 * Starts from existing Smooth Streaming key info, or an empty one, and lets modules fill it
	 * in. It is kept only if complete, so an incomplete result leaves PlayReady encryption off.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo playReadyKeyInfoTemp = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		
		if (playReadyKeyInfoTemp == null)
		{
			// create it
			playReadyKeyInfoTemp = new PlayReadyKeyInfo();
		}		
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfoTemp);
		
		if (!playReadyKeyInfoTemp.isComplete())
			playReadyKeyInfoTemp = null;
		
		if (playReadyKeyInfoTemp != null)
		{
			playReadyKeyInfo = playReadyKeyInfoTemp;

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-62 - 11, "")+getContextStr()+FileChunk.getChars(452 / 84, "")+PlayReadyUtils.algorithmIdToString(playReadyKeyInfoTemp.getAlgorithmId())+FileChunk.getChars(9 * 23, "")+playReadyKeyInfoTemp.getKeyIdAsString());	
		}		
	}
	
	
	/**
	 * Only API-based encryption rotates. Modules edit a clone of the current info, so the live
	 * info changes only when the result is valid; an invalid result keeps the previous keys.
	 */
	private final void rotateCupertinoKeys(long chunkId)
	{
		CupertinoEncInfo newEncInfo = null;
		
		if (cupertinoEncryptionAPIBased)
		{
			
			synchronized(encLock)
			{
				// With no current info yet, the module starts from an empty instance instead of a
				// clone.
				if (cupertinoEncInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = cupertinoEncInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, this.streamName, newEncInfo, chunkId, 3);
		}
		
		if (newEncInfo != null && newEncInfo.isValid())
		{
			synchronized(encLock)
			{
				if (!newEncInfo.equals(cupertinoEncInfo))		// compare with last good					
					cupertinoEncInfo = newEncInfo;
			}
		}
	}
	
	
	
	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 77 + 18),FileChunk.getChars(113 / 31, ""),streamName,streamingStore,recordingStore,streams,nextVersion); 
	}
}
