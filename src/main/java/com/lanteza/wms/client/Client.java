/*
 * Holds the server-side state of one client connection and moves work through it. Incoming request
 * data is queued by addRequestData, which starts a ClientWorker on the vhost thread pool; the
 * worker drains the queue through getNextRequestData under the worker's monitor. Outgoing work is
 * queued as ResponseFunction objects on respFunctions by call, ping and shutdownClient, while play
 * streams each get a group of three response AMF objects in respAMFObjs. Teardown in
 * shutdownClientInternal follows a fixed order: stop the worker, release media caster
 * subscriptions and the RTP stream, close registered streams, leave shared objects, notify the
 * application instance, then drop the IO session. Limits such as ping timeout fall back from
 * application instance to vhost to a class constant.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IWriteListener;

public class Client implements com.lanteza.wms.client.IClient
{
	/**
	 * Step by which nextConfirmBytesReceived advances: it starts at 625500 and one call to
	 * incrementNextConfirmBytesReceived moves it to 1251000.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Used by getValidationFrequency only when neither an application instance nor a vhost is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallbacks for getMaximumPendingWriteBytes, getMaximumPendingReadBytes (512 KiB, i.e. 524288)
	 * and getMaximumSetBufferTime, used only when both appInstance and vhost are null.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 1024 * 512;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * sendChunkSize starts at SMALLCHUNKSIZE; setSendChunkSize can change it later.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;
	
	/**
	 * Parsed by testFlashVersion, which needs at least two space-separated tokens, and by
	 * isFlashMediaLiveEncoder, which checks its prefix.
	 */
	private String flashVer = Base64.copyValueOf("", 1002 / 193);
	/**
	 * incResponseIndex returns the value held before the increment, so the first call after
	 * resetResponseIndex returns 0.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse, which
	 * also keeps allocation and release of the per-stream AMF groups serialized.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendInProgress, which canSendData and doneSendData use as a try-acquire
	 * flag.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	/**
	 * Connection outcome set by acceptConnection, rejectConnection and redirectConnection;
	 * acceptConnectionExObj and the redirect flag are filled only by redirectConnection.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();
	private String streamType = Base64.copyValueOf("", 1510 / 221);
	private String ip = Base64.copyValueOf("", 29 * 61);
	private long connectTime = 0L;
	private long pingRoundTripTime = 0L;
	/**
	 * Tri-state caches: 0 means not yet computed, 1 means true, -1 means false; the is... methods
	 * compute them on first use.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes carried over between reads; leftOverMissing records a count supplied by the caller
	 * with them and is reset to 0 by clearLeftOverData.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Filled with five nulls (indices 0 to 4) by the constructor so fixed positions can be set by
	 * index.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Keyed by stream id; setPartialFunctions merges into this map instead of replacing it.
	 */
	private Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Slots 0 to 4 are fixed, with 3 and 4 created in the constructor; from index 5 on, each play
	 * stream owns three consecutive slots (data, audio, video), so the size stays 5 plus a
	 * multiple of 3.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the base index of its three-slot group in respAMFObjs.
	 */
	private Map<IMediaStream,Integer> streamRespIndex = new HashMap<IMediaStream,Integer>();
	/**
	 * Kept apart from respAMFObjs; setObjectEncoding updates it together with the list entries.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Separate snapshots for addIOPerformance and addIOPerformance2, so two consumers each receive
	 * only the change since their own last call.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter lastTotalIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	/**
	 * Guarded by touchLock so readers on other threads see the latest time.
	 */
	private long lastTouch = 0L;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Guarded by the clientWorker monitor in every method of this class that touches it, matching
	 * the worker's running flag checks.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0L;
	private boolean shutdownClient = false;
	/**
	 * Created with this client; the constructor sets its connection type to 0.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Guarded by immediateIdleLock because another thread resets it.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Default that the constructor and reparentClient overwrite with the vhost's client idle
	 * frequency.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0L;
	/**
	 * isWaitingForIO reports true whenever increments and decrements are unbalanced, whichever
	 * way.
	 */
	private int waitingForIOCount = 0;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * An AtomicReference, so getRTPStream and setRTPStream each see or replace the stream in one
	 * atomic step.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	/**
	 * -1 until setLastPingWriteId stores a write id.
	 */
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily by fcSubscribe and only read or changed while fcSubscribeLock is held.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0L;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestRTMPTSequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	/**
	 * One entry per subscribed (possibly mapped) stream name: refCount goes up on each successful
	 * fcSubscribe and down on each fcUnSubscribe, and items holds one acquired
	 * MediaCasterStreamItem per subscribe, released oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Requires a non-null vhost, since it reads the idle frequency from it; the connect time
	 * captured here is also the base for ping ids.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(this);
		connectTime = System.currentTimeMillis();
		idleFrequency = vhost.getClientIdleFrequency();
		connectionHolder.setConnectionType(0);
		// Runs for i from 0 to 4 inclusive, creating the five fixed slots that the set calls below
		// and allocateRespAMFObjs (which starts at 5) rely on.
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// objectEncoding is still 0 here; a later setObjectEncoding call updates these objects in
		// place.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	@Override
	public void reparentClient(IVHost vhost){
        this.vhost = vhost;
        this.idleFrequency = this.vhost.getClientIdleFrequency();
	}
	
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Waits for the worker to stop by polling every 100 ms; after 100 polls (about ten seconds) it
	 * logs the worker thread's stack, interrupts it and returns without waiting further.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;

		int count = 0;

		// Checked under the worker's monitor, the same lock addRequestData holds while it sets the
		// running flag and submits the worker, so a worker that was queued but has no thread yet
		// is stopped by clearing the flag.
		synchronized (clientWorker)
		{
			boolean isRunning = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			if (isRunning && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(588 / 93, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		// Polling happens outside the monitor so the worker can still take that lock to drain
		// requests and finish.
		while (clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(-39 - -59, "") + e.toString());
			}
			// The pre-increment makes the 101st wake-up the one that gives up.
			if (++count > 100)
			{
				Thread thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(928 / 159, "") + getClientId());

					StackTraceElement[] stes = thread.getStackTrace();
					if (stes != null)
					{
						// Logs every frame of the stuck worker's stack to show where it is
						// blocked.
						for (int i = 0; i < stes.length; i++)
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.copyValueOf("", 55 * 31) + stes[i].getClassName() + "" + stes[i].getMethodName()
									+ Base64.copyValueOf("", 35 - 59) + stes[i].getLineNumber());
					}

					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", -54 - 37) + e.toString());
					}

				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.copyValueOf("", 21 * 5) + getClientId());
				}
				// Leaves right after the interrupt attempt, whether or not the worker has stopped.
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize() {
		int dataSize = 0;
		// Read under the worker monitor because the worker removes entries concurrently.
		synchronized (clientWorker)
		{
			dataSize = requestDataList.size();
		}
		return dataSize;
	}

	@NoMBean
	public void addRequestData(ByteBuffer buff, int buffStart, int len, List toProcessData) {
		synchronized (clientWorker)
		{
			requestDataList.add(new RequestData(buff, buffStart, len, toProcessData));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}


	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestData = null;
		// Takes the oldest entry first; returns null when the queue is empty.
		synchronized (clientWorker)
		{
			if (requestDataList.size() > 0){
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;
	}


	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	/**
	 * Returns the base index of the stream's three-slot group, or -1 when the stream has no group.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer intIndex = streamRespIndex.get(stream);
			if (intIndex != null)
				index = intIndex.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(1262 / 203, "") + e.toString());
		}
		return index;
	}

	/**
	 * Audio lives at base + 1; with the first play stream at base 5 this returns slot 6, and null
	 * when the stream has no group.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{ 
		AMFObj respAMFAudioObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFAudioObj = respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 11 - -58) + e.toString());
		}
		return respAMFAudioObj;
	}

	/**
	 * Video lives at base + 2, so slot 7 for a stream at base 5.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{ 
		AMFObj respAMFVideoObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFVideoObj = respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(677 / 122, "") + e.toString());
		}
		return respAMFVideoObj;
	}

	/**
	 * Data lives at the base slot itself, so slot 5 for the first play stream.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{ 
		AMFObj respAMFDataObj = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				respAMFDataObj = respAMFObjs.get(index+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 92 + 93) + e.toString());
		}
		return respAMFDataObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Returns the old value; for example with responseIndex 3 it returns 3 and leaves 4.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int currentIndex = this.responseIndex;
		this.responseIndex++;
		return currentIndex;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCount)
    {
        // The clone is both the base for the difference and the next snapshot, so counters that
        // grow between calls are counted exactly once by this consumer.
        IOPerformanceCounter totalIOPerformance2 = totalIOPerformance.clone();
        ioPerformanceCount.addDifference(totalIOPerformance2, lastTotalIOPerformance);
        lastTotalIOPerformance = totalIOPerformance2;
        return totalIOPerformance;
    }

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerformanceCount2)
    {
        IOPerformanceCounter totalIOPerformance2 = totalIOPerformance.clone();
        ioPerformanceCount2.addDifference(totalIOPerformance2, lastTotalIOPerformance2);
        lastTotalIOPerformance2 = totalIOPerformance2;
        return totalIOPerformance;
    }

	@Override
	public long getTotalInBytes()
	{
        return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long val)
	{
		return totalIOPerformance.incrementMessagesIn(val);
	}

	@NoMBean
	public long incrementTotalOutBytes(long val)
	{
		return totalIOPerformance.incrementMessagesOut(val);
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long val, long overhead)
	{
		return mediaIOPerformance.incrementMessagesOut(val,overhead);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long val, long overhead)
	{
		return mediaIOPerformance.incrementMessagesLoss(val,overhead);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long val, long overhead)
	{
		return totalIOPerformance.incrementMessagesLoss(val,overhead);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long val)
	{
		return mediaIOPerformance.incrementMessagesIn(val);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		// Returns the new threshold, for example 1251000 after the first call from the initial
		// 625500.
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@NoMBean
	public IApplication getApplication()
	{
		// Requires appInstance to be set; it is dereferenced without a check.
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream three response AMF objects once; a stream already mapped is left alone.
	 * Called with the playStreams monitor held.
	 */
	private final void allocateRespAMFObjs(IMediaStream stream)
	{
		if (streamRespIndex.containsKey(stream))
			return;

		boolean found = false;
		int index = 5;

		// Tries bases 5, 8, 11 and so on and takes the first group whose base slot is empty; the
		// bound keeps the whole group inside the list.
		for(; index <= respAMFObjs.size() - 3; index += 3)
		{
			if (respAMFObjs.get(index) == null)
			{
				found = true;
				break;
			}
		}

		// Because the list length is 5 plus a multiple of 3, a failed scan leaves index at the old
		// size, so the three new slots are exactly index to index + 2. Example: first stream, size
		// 5, scan finds nothing, list grows to 8, base 5; a second stream gets base 8.
		if (!found)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamRespIndex.put(stream, new Integer(index));

		respAMFObjs.set(index, new AMFObj(index,objectEncoding));
		respAMFObjs.set(index + 1, new AMFObj(index + 1,objectEncoding));
		respAMFObjs.set(index + 2, new AMFObj(index + 2,objectEncoding));
	}

	/**
	 * Nulls the three slots without shrinking the list, so the next allocateRespAMFObjs reuses
	 * this base; the mapping is removed even if the stream had no group.
	 */
	private final void releaseRespAMFObjs(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}
			streamRespIndex.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(-51 - -36, "") + e.toString());
		}

	}

	/**
	 * Adding the same stream twice appends it twice but allocates only one AMF group.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream mediaStream)
	{
		synchronized (playStreams)
		{
			playStreams.add(mediaStream);
			allocateRespAMFObjs(mediaStream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				// The cast requires every publish stream to be a MediaStream.
				for(IMediaStream ms : publishStreams)
				{
					((MediaStream)ms).processSendDirectMessages();
				}
			}
		}
	}

	
	/**
	 * Calls play on each play stream's player and queues a stream response for the ones whose play
	 * returns true; streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int count = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				for(IMediaStream ms : playStreams)
				{
					IMediaStreamPlay p = ms.getPlayer();
					boolean r = p != null ? p.play() : false;
					if(r == true)
						respStreams.addStreamResponse(ms);
				}
			}
		}
		return count;
	}

	/**
	 * Removes the first occurrence only, then releases the AMF group even when the stream was not
	 * in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream mediaStream)
	{
		try
		{
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(mediaStream);
				if (index >= 0)
					playStreams.remove(index);
						
				releaseRespAMFObjs(mediaStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(27 - -33, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream mediaStream) {
		publishStreams.add(mediaStream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream mediaStream)
	{
		try
		{
			publishStreams.remove(mediaStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(27 * 23, "") + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		// Merges the entries into the existing map; keys already present are overwritten.
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer streamId, RequestFunction requestFunction)
	{
		partialFunctions.put(streamId, requestFunction);
	}

	/**
	 * Shuts the stream down under its own stream lock, then clears the reference so later
	 * shutdowns find nothing to do.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream!=null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			this.setRTPStream(null);
		}
	}

	public void shutdownClientInternal()
	{
		// Stopping the worker first keeps request processing from running while streams and shared
		// objects are torn down.
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		// Streams are closed before the application instance hears of the shutdown, so stream-stop
		// messages and notifications still see an attached client.
		removeOpenStreams();
		WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleCore.class).info(null, null, Base64.copyValueOf("", -53 - 19), "", 200, getClientId() + "");
		removeSharedObjects();
		
		if(appInstance!=null)
			appInstance.shutdownClient(this);
		
		connected = false;
		this.respFunctions.clear();
		// Write listeners are cleared from the session while the reference is still available;
		// afterwards the session field is null and doIdle does nothing.
		if (ioSession != null)
			IWriteListener.clearWriteListeners(ioSession); // remove session write listener before clearing session
		ioSession = null;
	}
	
	/**
	 * Queues a ResponseFunction with an empty byte payload onto respFunctions; the teardown itself
	 * is in shutdownClientInternal.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] data = {};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(data);
		getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			lastTouch = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long l = 0L;
		synchronized(touchLock)
		{
			l = lastTouch;
		}
		return l;
	}
	
	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}
	
	@Override
	public boolean isConnected()
	{
		return this.connected;
	}
	
	
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Try-acquire: returns true to one caller and false to others until that caller calls
	 * doneSendData; a caller that forgets doneSendData blocks every later send.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized (sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				canSend = true;
			}
		}
		return canSend;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public void setLeftOverData(byte[] byteArray, int start, int len)
	{
		setLeftOverData(byteArray,start,len,0);
	}
	
	/**
	 * Copies len bytes starting at start into a new array, so later changes to the caller's buffer
	 * do not affect it; a zero len still counts as left-over data because isLeftOverData tests
	 * only for null.
	 */
	@NoMBean
	public void setLeftOverData(byte[] byteArray, int start, int len,int missing)
	{
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(byteArray,start,leftOverData,0,len);
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}
	
	@NoMBean
	public boolean isLeftOverData()
	{
		return (leftOverData != null);
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	@NoMBean
	public void setReceiveChunkSize(int size)
	{
		this.receiveChunkSize = size;
	}

	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int size)
	{
		this.sendChunkSize = size;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
    @NoMBean
    public void acceptConnection()
    {
    	acceptConnection((AMFData)null);
    }
    
    @NoMBean
    public void acceptConnection(String data)
    {
    	acceptConnection(new AMFDataItem(data));
    }

    /**
     * Unlike rejectConnection, this always replaces acceptConnectionObj, even with null.
     */
    @NoMBean
    public void acceptConnection(AMFData data)
    {
    	this.acceptConnection = true;
        this.acceptConnectionObj = data;
    }
	
    @NoMBean
    public void rejectConnection()
    {
    	rejectConnection(null,(AMFData)null);
    }

    @NoMBean
    public void rejectConnection(String data)
    {
    	rejectConnection(null,new AMFDataItem(data));
    }
    
    @NoMBean
    public void rejectConnection(AMFData data)
    {
    	rejectConnection(null,data);
    }

    @NoMBean
    public void rejectConnection(String description,String data)
    {
    	rejectConnection(description,new AMFDataItem(data));
    }
    
    /**
     * Null arguments keep the previous data and description instead of clearing them.
     */
    @NoMBean
    public void rejectConnection(String description,AMFData data)
    {
        this.acceptConnection = false;
        if(data!=null)
        	this.acceptConnectionObj = data;
        if(description!=null)
        	this.acceptConnectionDescription = description;
    }
    
    @NoMBean
    public void redirectConnection(String url)
    {
    	redirectConnection(url,null,(AMFData)null);
    }

    @NoMBean
    public void redirectConnection(String url,String description)
    {
    	redirectConnection(url,description,(AMFData)null);
    }
    
    @NoMBean
    public void redirectConnection(String url,String description,String data)
    {
    	redirectConnection(url,description,new AMFDataItem(data));
    }
    
    /**
     * Marks the connection as refused, then records the target url and the number 302 under two
     * fixed keys of the extra object, which is created on first use and keeps any earlier entries.
     */
    @NoMBean
    public void redirectConnection(String url,String description,AMFData data)
    {
        this.acceptConnection = false;
        if(data!=null)
        	this.acceptConnectionObj = data;
        if(description!=null)
        	this.acceptConnectionDescription = description;
        if(acceptConnectionExObj==null)
        	acceptConnectionExObj = new AMFDataObj();
        acceptConnectionExObj.put(FileChunk.getChars(1317 / 195, ""), new AMFDataItem(url));
        acceptConnectionExObj.put(FileChunk.getChars(117 - 17, ""), new AMFDataItem(302));
        // Nothing in this class resets this flag, so it stays true for the rest of the connection.
        acceptConnectionExIsRedirect = true;
    }
    
    @NoMBean
    public boolean isAcceptConnectionExIsRedirect()
    {
    	return acceptConnectionExIsRedirect;
    }

    @NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}
	
	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
    public void call(String methodName, IModuleCallResult callResult, Object ... params)
	{
		callInternal(methodName, callResult, AMFUtils.convertParams(params));
	}
	
	@Override
    public void call(String methodName)
	{
		callInternal(methodName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * A callId of 0 means no reply is tracked; otherwise callResults.add registers the callback
	 * and supplies the id that a later result can be matched with.
	 */
	@NoMBean
    public void callInternal(String methodName, IModuleCallResult callResult, AMFData[] params)
	{
		double callId = 0;
		if (callResult != null)
			callId = callResults.add(callResult);
		
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(methodName, callId);
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		
		if (params != null)
		{
			// Parameters become body items in the order given; null params adds only the default
			// message.
			for(int i=0; i<params.length; i++)
				respFunction.addBody(params[i]);
		}
		
		getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	/**
	 * Streams registered here are the ones removeOpenStreams closes at shutdown, separate from the
	 * play and publish lists.
	 */
	@NoMBean
	public void registerStream(IMediaStream mediaStream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(mediaStream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream mediaStream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(mediaStream);
		}
	}

	/**
	 * Does nothing for null, for streams without a stream map, or for streams already closed;
	 * holding the stream's monitor stops two threads from running the close steps twice.
	 */
	@Override
	public void closeOpenStream(IMediaStream mediaStream)
	{
		if (mediaStream == null)
			return;

		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		if (mediaStreamMap == null)
			return;

		synchronized (mediaStream)
		{

			if (mediaStream.isOpen())
			{

				mediaStream.close();

				// Send publish stop to players if we are a publisher.
				if (!mediaStream.isPlay())
				{
					Object source = null;
					double reqId = 0.0;
					// Converted to double because the id is sent as an AMF number.
					double clientNumber = getClientId();
					ResponseFunctions respFunctions = getRespFunctions();

					if(mediaStream.isSendRecordStopLogEvent())
					{
						// Built on the stream's own client and data AMF object but queued on this
						// client's response list; clearing the flag afterwards means the message
						// goes out only once per stream.
						ResponseFunction respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
						respFunction.createDefaultMessage(Base64.copyValueOf("", 1250 / 190), reqId);
						respFunction.setSrc(mediaStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(FileChunk.getChars(103 + 91, ""), new AMFDataItem(Base64.copyValueOf("", -24 - -34)));
						amfObj.put(FileChunk.getChars(112 / 31, ""), new AMFDataItem(FileChunk.getChars(41 * 53, "")));
						amfObj.put(Base64.copyValueOf("", 55 - -64), new AMFDataItem(FileChunk.getChars(-2 - -17, "") + mediaStream.getName() + ""));
						amfObj.put(Base64.copyValueOf("", 61 * 21), new AMFDataItem(clientNumber));
						respFunction.addBody(amfObj);
						respFunctions.add(respFunction);
						mediaStream.setSendRecordStopLogEvent(false);
					}
					
					// Besides the status message, players of the stream are told it was
					// unpublished; the flag is cleared so a repeated close does not notify them
					// again.
					if (mediaStream.isSendPublishStopLogEvent()){
						ResponseFunction respFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
						respFunction.createDefaultMessage(FileChunk.getChars(109 - 29, ""), reqId);
						respFunction.setSrc(mediaStream.getSrc());
						AMFDataObj amfObj = new AMFDataObj();
						amfObj.put(Base64.copyValueOf("", -52 - 4), new AMFDataItem(Base64.copyValueOf("", 69 + 62)));
						amfObj.put(Base64.copyValueOf("", -64 - -62), new AMFDataItem(FileChunk.getChars(407 / 89, "")));
						amfObj.put(FileChunk.getChars(63 + 41, ""), new AMFDataItem(mediaStream.getName() + Base64.copyValueOf("", 19 - -20)));
						amfObj.put(Base64.copyValueOf("", 43 * 3), new AMFDataItem(clientNumber));
						respFunction.addBody(amfObj);
						respFunctions.add(respFunction);

						mediaStreamMap.notifyPlayUnpublish(mediaStream);
						mediaStream.setSendPublishStopLogEvent(false);
					}		

					mediaStream.publish();
					mediaStream.stopPublishing();
				}
				else
				{
					// notify application of play stopped
					IApplicationInstance appInst = getAppInstance();
					if (appInst != null)
						appInst.removePlayStreamByName(mediaStream);
				}

				// Checked again after the branch above: players log and send play stop once per
				// flag, publishers free their name in the stream map and report the unpublish with
				// the stream's record and append settings.
				if (mediaStream.isPlay())
				{
					if (mediaStream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.copyValueOf("", 9 + 5), "", 200, mediaStream.getName());
						mediaStream.setSendPlayStopLogEvent(false);
						mediaStream.notifyActionStop();
						mediaStream.sendPlayStop(0, mediaStream.getName());
					}
				}
				else
				{
					mediaStreamMap.clearStreamName(mediaStream.getName(), mediaStream);
                    if(mediaStream.isRecord())
                	    WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleCore.class).info(null, mediaStream, Base64.copyValueOf("", 33 - 4), "", 200, mediaStream.getName());
					WMSLoggerFactory.getLogger(com.lanteza.wms.module.ModuleCore.class).info(null, mediaStream, FileChunk.getChars(762 / 212, ""), "", 200, mediaStream.getName());

					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}

			}
		}

	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		// Copied under the lock and iterated without it, so the registered list can change while
		// streams are closed without breaking the loop.
		List<IMediaStream> copiedList = new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			copiedList.addAll(registeredStreams);
		}
		
		for(IMediaStream mediaStream:copiedList)
		{
			if (mediaStream == null)
				continue;

			closeOpenStream(mediaStream);

			// Each stream is also removed from the application instance by its source id once
			// closed.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, mediaStream.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			// Duplicates are ignored, so each shared object is held at most once.
			if (!sharedObjects.contains(sharedObject)){
				sharedObjects.add(sharedObject);
			}
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{		
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject)){
				sharedObjects.remove(sharedObject);
			}
		}
	}

	private final void removeSharedObjects()
	{
		// Works on a copy so removeClient can change the shared-object list without disturbing
		// this loop.
		List<ISharedObject> copiedList = new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			copiedList.addAll(sharedObjects);
		}

		for(ISharedObject sharedObject:copiedList)
		{
			sharedObject.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			// Runs under the lock and casts each entry, so any ISharedObject that is not a
			// SharedObject throws ClassCastException here.
			for (SharedObject sharedObject : (List<SharedObject>)(List)sharedObjects)
			{
				sharedObject.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{	
		fastPlaySettings = null;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{	
		// Stores elapsed time in seconds as a Double; for example 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(81 + 15, ""), new Double(((double)elapsedTime.getTime())/1000));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		// Removes twelve global log values by fixed key.
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1646 / 251));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 87 + 114));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 75 + 102));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 45 * 13));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(639 / 102, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -57 - 52));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-54 - 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 124 + 2));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(68 + 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 382 / 69));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(61 * 13, ""));
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		// Application and instance names are logged only once an application instance is attached.
		if(appInstance!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(685 / 131, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 23 * 45), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(367 / 77, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(53 * 21, ""), getIp());
		// Protocol 3 uses a different key; for both keys the value is chosen by ssl first, then
		// encrypted, then a plain default.
		if(protocol==3)
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 7 * 45), ssl ? Base64.copyValueOf("", 122 + 87) : (encrypted ? FileChunk.getChars(2 + 36, "") : Base64.copyValueOf("", 1243 / 192)));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 61 * 43), ssl ? Base64.copyValueOf("", -19 - 12) : (encrypted ? FileChunk.getChars(47 + 16, "") : Base64.copyValueOf("", 33 * 59)));
		String uriFull = getUri();
		String query = getQueryStr();
		// The query is appended to the uri only when it is non-empty.
		if(query.length()>0)
			uriFull = uriFull + "" + query;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.getChars(47 * 25, ""));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 23 * 59), uriFull);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 33 * 7), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(12 + 30, ""), query);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 11 * 29), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-63 - 49, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(105 - 71, ""), new Integer(getClientId()));
		// Host and port values are logged as null when no server host/port is set.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 25, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 448 / 76), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 25 * 55), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(478 / 113, ""), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	@NoMBean
	public void setThreadContext()
	{
		// Only VHostWorkerThread threads carry a client context; on other threads nothing happens.
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhwt = (VHostWorkerThread)Thread.currentThread();
			vhwt.setClient(this);
		}
	}

    /**
     * Derives a ping number from milliseconds since connect, reduced modulo 2^32 and cast to int,
     * so ids of 2^31 and above come out negative. Example: 5000 ms after connect gives 5000, or
     * 5001 if 5000 is still pending.
     */
    @NoMBean
    public int ping(IModulePingResult pingResult)
    {
    	int responseNumber = 0;
    	long id = System.currentTimeMillis() - connectTime;
    	responseNumber = (int)(id % 0x0000000100000000L & 0x00000000FFFFFFFFL);

    	// find a response number not already in use
    	while(pingResults.exists(responseNumber))
    	{
    		// The stored id moves with the number, so pingResults keeps the time that matches the
    		// number returned.
    		id++;
    		responseNumber = (int)(id % 0x0000000100000000L & 0x00000000FFFFFFFFL);
    	}
    	
		// The ping is queued as a ResponseFunction with an empty byte payload before the result is
		// registered.
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(new byte[]{});
		getRespFunctions().add(respFunction);
		pingResults.add(id, responseNumber, pingResult);
    	return responseNumber;
    }

    @NoMBean
    public void handlePingResult(int responseNumber,boolean valid)
    {
    	pingResults.handleResult(this,responseNumber,valid);
    }
    
    /**
     * Checks timeouts only when nothing is waiting to be written, so a connection that is just
     * slow to drain its writes is not timed out; no session counts as zero bytes pending.
     */
    @NoMBean
    public void checkPingTimeout()
    {
    	long bytesPending = ioSession==null?0:ioSession.getScheduledWriteBytes();
    	if(bytesPending==0)
    	{
    		long id = System.currentTimeMillis()-connectTime;
    		pingResults.checkPingTimeout(this,id);
    	}
    }
    
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}
	
	/**
	 * Setting true runs doIdle at once, which touches the client and fires or queues an idle pass.
	 */
	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
		
		if(shutdownClient == true)
			doIdle();
	}
	
	@Override
	public long getConnectTime() 
	{
		return connectTime;
	}
	
	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long ping)
	{
		this.pingRoundTripTime = ping;
	}
	
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}


	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	/**
	 * Uses a fixed default extension and does not create parent folders.
	 */
	@Override
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName,FileChunk.getChars(267 / 64, ""),false);
	}
	
	@Override
	public File getStreamFile(String streamName,String ext)
	{
		return getStreamFile(streamName,ext,false);
	}
	
	@Override
	public File getStreamFile(String streamName,String ext,boolean mkdirs)
	{
		streamName = streamName.replace("", "");
		
		// Requires an application instance, since the storage path comes from it.
		File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		String filePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + ext;
		File streamFile = new File(filePath);
		// Returns null when the name resolves outside the storage folder, for example through
		// parent-directory segments.
		if (!isInsideFolder(storageDir, streamFile))
			return null;

		// create the parent folders of a stream name that has path elements
		String[] tokens = streamName.split(Base64.copyValueOf("", 524 / 75));
		// For name tokens t0, t1, t2 this creates storage/t0 and then storage/t0/t1 in turn, never
		// the last token, stopping at the first folder outside storage; mkdir failures are
		// ignored.
		if(mkdirs && tokens.length>1)
		{
			String folder = getAppInstance().getStreamStoragePath();
			for (int i=0; i<tokens.length-1; i++)
			{
				folder += File.separatorChar + tokens[i];
				File parentDir = new File(folder);
				if (!isInsideFolder(storageDir, parentDir))
					break;
				if (!parentDir.exists())
				{
					try
					{
						parentDir.mkdir();
					}
					catch(Exception e) {}
				}
			}
		}

		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolve relative segments and links; the trailing separator
	 * keeps a sibling such as /data/streams2 from matching /data/streams, and the equality test
	 * accepts the folder itself. Any error while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String folderPath = folder.getCanonicalPath();
			if (!folderPath.endsWith(File.separator))
				folderPath += File.separator;
			String path = file.getCanonicalPath();
			return path.startsWith(folderPath) || (path + File.separator).equals(folderPath);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		// No range check: an index past the list throws IndexOutOfBoundsException, and a released
		// slot returns null.
		return respAMFObjs.get(index);
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	
	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}
	
	
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle) {
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle; // must be synch'd - will get reset in another thread
		}
	}
	
	/**
	 * Reads and resets under one lock, so after a single setImmediateIdle(true) exactly one caller
	 * sees true.
	 */
	@NoMBean
	public boolean clearImmediateIdle() {
		boolean wasIdle;
		synchronized(immediateIdleLock)
		{
			wasIdle = immediateIdle;
			this.immediateIdle = false;
		}
		
		return wasIdle;
	}
	
	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle()
	{
		// Read once into a local so a concurrent shutdownClientInternal that clears the field
		// cannot cause a null dereference midway.
		IoSession session = this.ioSession;
		if (session != null)
		{
			touch();
			boolean idle = true;
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.copyValueOf("", -95 + 111));
			if(rtmpSessionInfo!=null)
			{
				// While a handler is working on the session, a null message is queued instead of
				// firing the idle event, under the session lock; the idle count is increased in
				// both cases.
				synchronized(session)
				{
					if(rtmpSessionInfo.getInHandler()>0)
					{
						rtmpSessionInfo.addMessageQueue(null);
						idle = false;
					}
				}
			}
			if(idle)
			{
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	
	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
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

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String videoSampleAccess) {
		this.streamVideoSampleAccess = videoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String audioSampleAccess) {
		this.streamAudioSampleAccess = audioSampleAccess;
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
	
	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj value)
	{
		acceptConnectionAttributes.put(key, value);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{	
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}
	
	@Override
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}
	
	public boolean isWaitingForIO()
	{
		return waitingForIOCount!=0;
	}
	
	public String getRepeaterOriginUrl()
	{
		// A per-client origin wins; otherwise the application instance's value is used, and null
		// when neither is set.
		String origin = repeaterOriginUrl;
		if(origin == null && appInstance!=null)
			origin = appInstance.getRepeaterOriginUrl();
		return origin;
	}

	public void setRepeaterOriginUrl(String origin)
	{
		this.repeaterOriginUrl = origin;
	}

	/**
	 * Falls back from application instance to vhost, then to 12000 when neither is set.
	 */
	public int getPingTimeout()
	{
		if(appInstance != null)
			return appInstance.getPingTimeout();
		else if(vhost != null)
			return vhost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency()
	{
		if(appInstance != null)
			return appInstance.getValidationFrequency();
		else if(vhost != null)
			return vhost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if(appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if(vhost != null)
			return vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}
	
	public int getMaximumSetBufferTime()
	{
		if(appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if(vhost != null)
			return vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}
	
	@Override
	public boolean isLiveRepeater()
	{
		// Compares the referrer against a fixed value once and caches the answer for later calls.
		if(liveRepeaterCache==0)
			liveRepeaterCache = referrer.equals(FileChunk.getChars(121 + 107, ""))?1:-1;
		return liveRepeaterCache>0;
	}
	
	@Override
	public boolean isFlashVersionH264Capable()
	{
		// With an empty required version, testFlashVersion returns 0 for any usable version
		// string, which maps to true; only a missing, blank or single-token version gives -1 and
		// false.
		if(flashVersionH264Cache==0)
		{
			int requiredVersion[] = new int[]{};
			flashVersionH264Cache = testFlashVersion(requiredVersion);
			if(flashVersionH264Cache==0)
				flashVersionH264Cache = 1; // if no version is specified, assume capable
		}
		return flashVersionH264Cache>0;
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if(flashVersion90115Cache==0)
		{
			int requiredVersion[] = new int[]{};
			flashVersion90115Cache = testFlashVersion(requiredVersion);
			if(flashVersion90115Cache==0)
				flashVersion90115Cache = 1; // if no version is specified, assume capable
		}
		return flashVersion90115Cache>0;
	}
	
	@Override
	public boolean isFlashVersion10()
	{
		if(flashVersion10Cache==0)
		{
			int requiredVersion[] = new int[]{};
			flashVersion10Cache = testFlashVersion(requiredVersion);
			if(flashVersion10Cache==0)
				flashVersion10Cache = 1; // if no version is specified, assume capable
		}
		return flashVersion10Cache>0;
	}
	
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if(flashMediaLiveEncoderCache==0)
		{
			String flashVersion = getFlashVer();
			if(flashVersion!=null) {
				// When flashVer is null the cache stays 0, so the check runs again on the next
				// call and false is returned for now.
				if(flashVersion.startsWith(FileChunk.getChars(5 * 47, ""))  || flashVersion.startsWith(Base64.copyValueOf("", 56 - -56)))
					 flashMediaLiveEncoderCache = 1;
				else
					 flashMediaLiveEncoderCache = -1;
			}
		}
		return flashMediaLiveEncoderCache>0;
		
	}
	
	/**
	 * Takes the second space-separated token of flashVer, splits it into components and compares
	 * them with requiredVersion up to the shorter length; the first difference decides (-1 lower,
	 * 1 higher), unparsable components are skipped, and 0 means every compared part matched.
	 * Example: components [10, 1, 53] against {10, 2} return -1.
	 */
	public int testFlashVersion(int requiredVersion[])
	{
		int result = -1;
		String flashVersion = getFlashVer();
		if(flashVersion==null)
			return result;
		flashVersion = flashVersion.trim();
		if(flashVersion.length()==0)
			return result;
		
		String tokens[] = flashVersion.split(" ");
		if(tokens.length < 2)
			return result;
		
		flashVersion = tokens[1].trim();
		if(flashVersion.length()==0)
			return result;

		tokens = flashVersion.split(Base64.copyValueOf("", 25 * 19));
		
		result = 0;
		int count = Math.min(requiredVersion.length, tokens.length);
		for(int i=0; i<count; i++)
		{
			try
			{
				int val = Integer.parseInt(tokens[i]);
				if(val < requiredVersion[i])
					return -1;
				else if(val > requiredVersion[i])
					return 1;
			}
			catch(Exception e) { // values that can't be parsed are skipped
				
			}
		}
		
		return result;
	}
	
	public boolean isObjectEncodingAMF3()
	{
		// Any non-zero encoding counts as AMF3.
		return objectEncoding!=0;
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding==0;
	}
	
	/**
	 * Updates the control object and every allocated response object in place; groups allocated
	 * later read the field directly.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj amfobj : respAMFObjs)
		{
			if(amfobj!=null)
				amfobj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	
	public RTPStream getRTPStream() {
		return rtpStreamRef.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStreamRef.set(rtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String nsubscribeName)
	{
		fcSubscribe(nsubscribeName, null);
	}
	
	/**
	 * Resolves the stream type, defaulting to a fixed value, and looks up its definition on the
	 * application instance's vhost. With no caster name given, an alias from the stream type
	 * properties can be overridden by the application's stream properties. Without a stream
	 * definition the caster stays null and the subscribe does nothing.
	 */
	public void fcSubscribe(String nsubscribeName, String mediaCasterName)
    {
		String streamType = Base64.copyValueOf("", 794 / 212);
		String clientStreamType = getStreamType();
		if(clientStreamType!=null)
			streamType = clientStreamType;
		boolean useMediaCasterPrefix = false;
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if(streamItem!=null) {
        	if(mediaCasterName==null)
        	{
        		String mediaCasterNameAlias = streamItem.getProperties().getPropertyStr(Base64.copyValueOf("", 53 - 23), mediaCasterName);
        		mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(869 / 144, ""), mediaCasterNameAlias);
        	}
        	useMediaCasterPrefix = streamItem.getProperties().getPropertyBoolean(Base64.copyValueOf("", -2 - -59), useMediaCasterPrefix);
        }
        fcSubscribe(nsubscribeName, mediaCasterName, useMediaCasterPrefix);
    }

	/**
	 * Acquires the caster stream under the caster map's write lock; an unknown caster or an error
	 * leaves nothing acquired and nothing recorded. The name recorded is the mapped one when the
	 * prefix is used, and the caster name of the first subscribe is kept.
	 */
	public void fcSubscribe(String nsubscribeName, String mediaCasterName, boolean useMediaCasterPrefix)
    {
        if(useMediaCasterPrefix)
            nsubscribeName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, nsubscribeName);
        MediaCasterStreamItem mediaCasterStreamItem = null;
        if(mediaCasterName!=null)
        {
	        MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
	        WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
	        lock.writeLock().lock();
	        try
	        {
	        	MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
	        	if(mediaCasterItem!=null)
	        		mediaCasterStreamItem = mediaCasterStreamMap.acquire(nsubscribeName, mediaCasterItem);
        	}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(85 - 73, "") + e.toString());
	        }
	        finally
	        {
	            lock.writeLock().unlock();
	        }
        }
        if(mediaCasterStreamItem!=null)
        {
	        // The caster lock is already released here, so this method never holds both locks at
	        // once, like fcUnSubscribeAll and fcUnSubscribe.
	        synchronized(fcSubscribeLock)
	        {
		        if(fcSubscribeMap==null)
		        	fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
		        FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(nsubscribeName);
		        if(fcSubscribeHolder==null)
		        {
		            fcSubscribeHolder = new FCSubscribeHolder();
		            fcSubscribeHolder.streamName = nsubscribeName;
		            fcSubscribeHolder.mediaCasterName = mediaCasterName;
		            fcSubscribeMap.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
		        }
		        fcSubscribeHolder.refCount++;
		        fcSubscribeHolder.items.add(mediaCasterStreamItem);
	        }
        }
    }
    
    /**
     * Collects and clears every holder's items under fcSubscribeLock, then releases them under the
     * caster map's write lock without holding fcSubscribeLock; the caster lock is taken only when
     * there is something to release.
     */
    public void fcUnSubscribeAll()
    {
        List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
        synchronized(fcSubscribeLock)
        {
            if(fcSubscribeMap!=null)
            {
                for(FCSubscribeHolder fcSubscribeHolder : fcSubscribeMap.values())
                {
                    items.addAll(fcSubscribeHolder.items);
                    fcSubscribeHolder.items.clear();
                }
                fcSubscribeMap.clear();
            }
        }
        if(items.size() > 0){
            WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
            lock.writeLock().lock();
            try {
	            for(MediaCasterStreamItem item : items){
	                item.release();
	            }
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 54 - 43) + e.toString());
                e.printStackTrace();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Applies the same stream-type lookup and prefix mapping as fcSubscribe so the name matches
     * the key it was stored under.
     */
    public void fcUnSubscribe(String nsubscribeName)
    {
		String streamType = Base64.copyValueOf("", 61 + 68);
		String clientStreamType = getStreamType();
		if(clientStreamType!=null)
			streamType = clientStreamType;
		boolean useMediaCasterPrefix = false;
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if(streamItem!=null) {
        	useMediaCasterPrefix = streamItem.getProperties().getPropertyBoolean(FileChunk.getChars(81 + 5, ""), useMediaCasterPrefix);
        }
        fcUnSubscribe(nsubscribeName, useMediaCasterPrefix);
    }

    /**
     * Decrements the holder's count and releases its oldest acquired item; unknown names do
     * nothing, and a holder stays in the map even when its count reaches zero.
     */
    public void fcUnSubscribe(String nsubscribeName, boolean useMediaCasterPrefix)
    {
        if(useMediaCasterPrefix)
            nsubscribeName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, nsubscribeName);
        MediaCasterStreamItem mediaCasterStreamItem = null;
        synchronized(fcSubscribeLock)
        {
            if(fcSubscribeMap!=null)
            {
                FCSubscribeHolder fcSubscribeHolder = fcSubscribeMap.get(nsubscribeName);
                if(fcSubscribeHolder!=null)
                {
                    fcSubscribeHolder.refCount--;
                    if(fcSubscribeHolder.items.size() > 0)
                        mediaCasterStreamItem = fcSubscribeHolder.items.remove(0);
                }
            }
        }
        if(mediaCasterStreamItem!=null){
            WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
            lock.writeLock().lock();
            try
            {
                mediaCasterStreamItem.release();
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 33 * 35) + e.toString());
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }

	@Override
	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Increments before returning, so the first call after a reset to 0 returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		++lastReqChunkCounter;
		return lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on first call, so callers never get null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			 requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}


}
