/*
 * Holds the state of one streaming client session: its streams, both by id and in setup order, the
 * owning application instance and vhost, authentication handlers, client and server addresses, I/O
 * counters, redirect settings and per-track packetizer overrides. setAppInstance registers the
 * session with an application and arms shutdown. shutdown unregisters the session, shuts down
 * every stream, clears both stream collections, unhooks the write listener and disarms itself.
 * Incoming RTSP requests reach registered listeners through the on* methods, each of which works
 * on a snapshot of the listener list. updateLoggingValues publishes session details as global
 * logging values through WMSLoggerFactory, and clearLoggingValues removes a fixed set of such
 * keys.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; UNKNOWN is the starting value until
	 * setLastAuthenticateMethod is called.
	 */
	public final static int AUTHMETHOD_UNKNOWN =			0x00;
	public final static int AUTHMETHOD_PLAY = 				0x01;
	public final static int AUTHMETHOD_PUBLISH = 			0x02;

	protected String sessionId = null;							// session id
	protected String rtspTunnelingSessionId = null;				// session id for RTSP tunneled over HTTP
	/**
	 * Kept in step with streamsOrder by addRTSPStream and removeRTSPStream; adding a second stream
	 * with the same id replaces the map entry but leaves both objects in the list.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>(); // all streams of the session keyed on streamID
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();// all streams of the session in the order they were setup
	protected IVHost vhost = null;								// VHost
	protected String userAgent = FileChunk.getChars(-64 - -8, "#'%<\"");
	protected String cookieStr = null;
	protected String ip = FileChunk.getChars(5 - 38, "nrvlsjuhv");
	/**
	 * Starts true, so a session counts as accepted unless rejectSession or setSessionValid(false)
	 * is called.
	 */
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null only from a setAppInstance call with a non-null instance until the end of shutdown;
	 * shutdown does its work only while this is set, so a second call does nothing.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Created against this session at construction; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines for addIOPerformance and addIOPerformance2, kept apart so each method measures
	 * from its own previous call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Passed to the application's connection counter by buildDisconnectKey during shutdown.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	/**
	 * Only while this is true does shutdown build and check the disconnect key; shutdown then
	 * clears it.
	 */
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;

	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by RTP track id, created lazily by the put methods;
	 * while a map is null, the matching lookup falls straight through to the RTPContext.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * redirectSession(String) leaves this unchanged, so a redirect without an explicit code uses
	 * 302 unless setRedirectSessionCode changed it.
	 */
	protected int redirectSessionCode = 302;
	
	protected String redirectSessionMessage = FileChunk.getChars(17 * 25, "[OOE_KLD");
	protected String redirectSessionURL = null;
	
	/**
	 * The creation time is taken here, not when the session joins an application.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	/**
	 * Marks the session as valid.
	 * @see IAuthenticateRTSP
	 */
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	/**
	 * Marks the session as invalid.
	 * @see IAuthenticateRTSP
	 */
	public void rejectSession()
	{
		isSessionValid = false;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Points the stream back at this session before indexing it; appending to streamsOrder makes
	 * it the stream that getRTSPStream() returns.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns null and changes nothing when the id is unknown; otherwise the same object is also
	 * removed from the ordered list.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
		{
			streamsOrder.remove(stream);
		}
		return stream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream still present, or null when none is left;
	 * addIOPerformance, addIOPerformance2 and updateLoggingValues all work from this one stream.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
		{
			stream = streamsOrder.get(streamsOrder.size()-1);
		}
		return stream;
	}

	/**
	 * @return the vhost
	 */
	public synchronized IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * @param vhost the vhost to set
	 */
	public synchronized void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * @return the userAgent
	 */
	public synchronized String getUserAgent()
	{
		return userAgent;
	}
	/**
	 * @param userAgent the userAgent to set
	 */
	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	/**
	 * Forwards to each stream in the map; no lock is taken on the map while iterating.
	 */
	public void touch()
	{
		Iterator<RTPStream> iter = streams.values().iterator();
		while(iter.hasNext())
		{
			iter.next().touch();
		}
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Order matters here: while still connected, the disconnect key is built and checked and the
	 * connected flag is cleared before the session leaves the application and its streams are shut
	 * down. An exception from one stream is logged and the loop moves on, so every stream gets its
	 * shutdown call before both collections are cleared.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		if(appInstanceShutdown!=null)
		{
			if(this.isConnected())
			{
				// buildDisconnectKey either throws or returns an array, so the check below runs
				// whenever it returns.
				byte[] disconnectKey=buildDisconnectKey();
				if(disconnectKey!=null)
				{
					verifyDisconnectKey(disconnectKey);
				}

				setConnected(false);
			}
			
			// Uses appInstance, which setAppInstance assigns together with appInstanceShutdown.
			appInstance.removeRTPSession(this);

			Iterator<RTPStream> iter = streams.values().iterator();
			while(iter.hasNext())
			{
				try
				{
					RTPStream stream = iter.next(); 
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("QPUUb{zcdb#}geev|c{,7", 245/69)+e.toString());
				}
			}

			streams.clear();
			streamsOrder.clear();

			if (rtpWriteListener != null)
			{
				rtpWriteListener.unhook();
			}

			rtpWriteListener = null;

			// Disarms the guard at the top, making later shutdown calls no-ops.
			appInstanceShutdown = null;
		}
	}

	/**
	 * Copies the seed bytes so ModuleConnect.lc itself is never modified. Byte i is XORed
	 * with n1b[(i+11) % n1b.length]. With a 16-byte n1b, byte 0 uses n1b[11] and byte 5 wraps to
	 * n1b[0]. Any exception, including a missing entry, is swallowed, so the array returned is
	 * never null.
	 */
	private final byte[] buildDisconnectKey()
	{
		byte[] disconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, disconnectKey, 0, ModuleConnect.lc.length);
		
		try
		{
			BigInteger n1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(86 + 83, "{;"));
			byte[] n1b = n1.toByteArray();
	                
			for (int i = 0; i < disconnectKey.length; ++i)
			{
				disconnectKey[i] = (byte) (disconnectKey[i] ^ n1b[(i+11)%n1b.length]);
			}
			
			// Reached only after the XOR loop finishes. If the lookup or toByteArray throws, or
			// n1b is empty so the modulo divides by zero on the first byte, the array comes back
			// as an unchanged copy of the seed. If this call throws, the XORed array is still
			// returned.
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), disconnectKey);
		}
		catch(Exception e)
		{
		}
		
		return disconnectKey;
	}

	/**
	 * Rebuilds the key from the same seed, XORing byte i with n1b[(i+11) % n1b.length] and also
	 * with n2b[(i+8) % n2b.length], then compares it byte by byte with the key given. With a
	 * 16-byte n2b, byte 0 uses n2b[8] and byte 8 wraps to n2b[0]. No exception is caught here, so
	 * a missing entry throws back into shutdown.
	 */
	private final void verifyDisconnectKey(byte[] disconnectKey)
	{
		byte[] testDisconnectKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, testDisconnectKey, 0, ModuleConnect.lc.length);
		
		BigInteger n1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("?\u007f", 86 + 119));
		BigInteger n2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(49 * 55, "u:"));

		byte[] n1b = n1.toByteArray();
		byte[] n2b = n2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; ++i)
		{
			testDisconnectKey[i] = (byte) (testDisconnectKey[i] ^ n1b[(i+11)%n1b.length] ^n2b[(i+8)%n2b.length]);
			// On the first differing byte, both values are logged and the JVM is ended with
			// System.exit(1), so no later shutdown step runs.
			if (disconnectKey[i] != testDisconnectKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25-12, "oof| (") + disconnectKey[i] + ":" + testDisconnectKey[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * @return the isSessionValid
	 * @see IAuthenticateRTSP
	 */
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	/**
	 * @param isSessionValid the isSessionValid to set
	 * @see IAuthenticateRTSP
	 */
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	/**
	 * @return the authenticatePublishHandler
	 */
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	/**
	 * @param authenticatePublishHandler the authenticatePublishHandler to set
	 */
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	/**
	 * @return the authenticatePlayHandler
	 */
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	/**
	 * @param authenticatePlayHandler the authenticatePlayHandler to set 
	 */
	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	/**
	 * @return the appInstance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * @param appInstance the appInstance to set
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		// The session is added to the new instance before the fields change. Passing null clears
		// both appInstance and appInstanceShutdown, which disarms shutdown, and leaves the idle
		// frequency and vhost as they were.
		if(appInstance!=null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		this.appInstanceShutdown = appInstance;
		if (appInstance != null)
		{
			this.setIdleFrequency(appInstance.getRTPIdleFrequency());
			setVHost(appInstance.getVHost());
		}
	}

	/**
	 * @return the isLoggedConnect
	 */
	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	/**
	 * @param isLoggedConnect the isLoggedConnect to set
	 */
	public void setLoggedConnect(boolean isLoggedConnect)
	{
		this.loggedConnect = isLoggedConnect;
	}

	/**
	 * @return the ip
	 */
	public String getIp()
	{
		return ip;
	}

	/**
	 * @param ip the ip to set
	 */
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		return (isAnnounce | isDescribe);
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	/**
	 * Does nothing, and leaves the baseline where it was, when there is no stream or the latest
	 * stream has no underlying stream. Otherwise it snapshots the session counter with clone,
	 * hands c that snapshot together with the previous one, and keeps the snapshot as the next
	 * baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter c)
	{
		RTPStream rs = getRTSPStream();
		if (rs == null)
		{
			return;
		}
		
		if(rs.getStream()!=null)
		{
			IOPerformanceCounter ioperformance = getIOPerformanceCounter().clone();
			c.addDifference(ioperformance, totalIOPerformanceLast);
			totalIOPerformanceLast = ioperformance;
		}
	}

	/**
	 * Same steps as addIOPerformance, but with its own baseline in totalIOPerformance2Last, so
	 * calls to one method do not move the other's baseline.
	 */
	public void addIOPerformance2(IOPerformanceCounter c)
	{
		RTPStream rs = getRTSPStream();
		if (rs == null)
		{
			return;
		}
		
		if(rs.getStream()!=null)
		{
			IOPerformanceCounter ioperformance = getIOPerformanceCounter().clone();
			c.addDifference(ioperformance, totalIOPerformance2Last);
			totalIOPerformance2Last = ioperformance;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}
	
	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	
	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Requires a session id that Integer.parseInt accepts, since a non-numeric or null id throws
	 * NumberFormatException. It also needs appInstance, its application and the vhost to be set,
	 * or a NullPointerException stops the method partway and leaves the earlier values published.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("<m\".*!+2j!-", 35 * 21), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf(">s60", -6-29), ip);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1205/176, "e*x{e\u007fc"), "rtsp");
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("m;vhi", 46-25), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("\u007f%hz{ec}{", 13-6), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("~*~aexx", 787/124), getVHost().getName());
		
		// The query string is appended only when it is non-empty: uri "/live/x" with query "a=1"
		// gives "/live/x?a=1", while an empty query leaves "/live/x".
		String fullUri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
		{
			fullUri += "?" + queryStr;
		}
		
		String rightRef = getReferrer();
		if (rightRef == null)
		{
			rightRef = "";
		}
		rightRef = rightRef.replace("|", Base64.copyValueOf("->i", 18+22));

		String serverUrl = "";

		// A prefix built from serverIp and serverPort is added only when the lowercased full URI
		// lacks the substring tested here. When the URI has no leading slash, the prefix itself
		// gets one. A null URI leaves the prefix empty.
		if (fullUri != null)
		{
			if (fullUri.toLowerCase().indexOf(Base64.copyValueOf("u\u007f~", 125+114)) < 0)
			{
				serverUrl = FileChunk.getChars(7 * 57, "}dbb);:")+serverIp+":"+serverPort;
				if (!fullUri.startsWith("/"))
					serverUrl = "/"+serverUrl;
			}
		}

		String streamName = null;
		RTPStream rs = getRTSPStream();
		if (rs != null)
		{
			streamName = rs.getStreamNameLogging();
		}

		// The first and third values use the URI with its query; the second and fourth use the
		// bare uri field.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1178/243, "w(sua"), serverUrl+fullUri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(79-46, "bq.qwo*{}of"), serverUrl+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-50-35, "s!~{}y"), serverUrl+fullUri);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("}+t}{c&\u007fykb", 1214/236), serverUrl+uri);
		// The stream name comes from the last set-up stream; without one the key is removed, so a
		// value left by an earlier call is not reported again.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(98+21, "/u*4:18"), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("~*{gkfi", 1389/208));
		// Only null removes these keys; an empty query string is still published, even though it
		// was not appended to the URI above.
		if(queryStr!=null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(35 * 25, "3a>;=9|#&1'/"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(13 * 39, "#q.0>md/rq`t~"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("gv+rz`'zyh|v", 985/217), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("|(urz`'zyh|v", 1162/254));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("5c<>0?6y$#2* ", -44+25));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("q`9`d~5ho~nd", -28+46));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(264/53, "g(tbnlxyi\u007f"), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("f+r{lx&mjkad", 5*33), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("w(ow", 893/200), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("r/skwr", 57*9), serverPort);
		
		// Byte totals come from the session counter but are reported only when a stream exists;
		// otherwise both are 0.
		long serverBytesOut = 0;
		long serverBytesIn = 0;
		if (rs != null)
		{
			serverBytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			serverBytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("ve*jp~n\u007f", 35 * 55), new Long(serverBytesOut));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9+12, "ve:z`n~o"), new Long(serverBytesIn));
		// The timer reading is divided by 1000.0, so a reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(23+11, "z.`ptf|`ee"), new Double(elapsedTime.getTime()/1000.0));
		// Reader values are published only when the last stream has a media reader; unlike the
		// stream name, they are not removed when it has none. The duration is scaled by 1000.0 in
		// the same way as the elapsed time.
		if (rs != null)
		{
			IMediaReader mediaReader = rs.getMediaReader();
			if (mediaReader != null)
			{
			    WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("?e/#')` .=4", 38+33), mediaReader.getPath());
			    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21-34, "+y3?;=t?#("), mediaReader.getMediaExtension());
			    WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-4+35, "g-gkoa(unrl"), new Long(mediaReader.getLength()));
			    WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("1g-%!+b<4<4 =", 85-12), new Double(mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(75+109, "`4iksn"), new Long(rs.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes a fixed set of global logging keys; it reads no session state, so it does not depend
	 * on appInstance or any stream being present.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("e*kecnby#ft", 1040/165));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(13 * 3, "d%`z"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("m\"`c}g{", 8+38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("~*iyz", 593/94));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(51 * 31, "u#n`a{}ga"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(8-55, ")\u007f%<:%#"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(783/144, "v+rz`"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("fu*}{c&\u007fykb", 902/162));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-31+11, "/>c:\"8\u007f\"!0$."));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(112-26, "5z*<<>./;-"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("`)pubz$klicz", 45*15));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("v+nx", -89+94));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(24+99, "(q-1-t"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(43 * 5, "/u?379p0>-$"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("t hf|t?vla", 38+102));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(72+117, "e3y)-'n7,<\""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("1g-%!+b<4<4 =", 3*35));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("4+d(28(=", 53*11));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(53+37, "9(q?'+%2"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(889/220, "|(uwgz"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(91+43, "~*{|xb"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("d0mj2(o00 +", 46+14));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("{)vhfel", 270/76));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(35-47, ",x%\"*0w*)8,&"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(95+91, "b6os\u007fr%l36!7?"));
	}

	/**
	 * Changes to the listener list synchronize on the list itself, the same lock that
	 * copyActionListeners takes.
	 */
	public void addActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(notify);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no listeners, and the on* methods test
	 * for that to skip the loop. Because the copy is made under the lock, callbacks run without
	 * holding it. A listener may then add or remove listeners during a callback without breaking
	 * the loop, and one removed mid-loop is still called this time.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> shallowCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				shallowCopy = new ArrayList<IRTSPActionNotify>();
				shallowCopy.addAll(actionListeners);
			}
		}
		return shallowCopy;
	}
	
	/**
	 * Calls each listener in the snapshot in registration order, passing this session along with
	 * the request and response. An exception from one listener propagates, and the remaining
	 * listeners are not called. The other on* methods follow the same pattern.
	 */
	public void onDescribe(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onDescribe(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onAnnounce(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onAnnounce(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onGetParameter(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onGetParameter(this, httpRequest, responseMessage);
			}			
		}
	}
	
	public void onSetParameter(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onSetParameter(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onOptions(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onOptions(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onPause(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onPause(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onPlay(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onPlay(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onRecord(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onRecord(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onRedirect(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onRedirect(this, httpRequest, responseMessage);
			}			
		}
	}

	public void onSetup(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onSetup(this, httpRequest, responseMessage);
			}			
		}
	}

	/**
	 * Same snapshot pattern as onDescribe; nothing here calls shutdown, so the session's streams
	 * are left as they are.
	 */
	public void onTeardown(RTSPRequestMessage httpRequest, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> shallowCopy = copyActionListeners();
		if (shallowCopy != null)
		{
			for (IRTSPActionNotify adi : shallowCopy)
			{
				adi.onTeardown(this, httpRequest, responseMessage);
			}			
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * Looks for a session override for the track first and falls back to rtpContext only when none
	 * is found, so an entry stored by putAudioPacketizerItem wins for that track id. rtpContext
	 * must be non-null whenever no override exists.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int rtpTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(rtpTrackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, rtpTrackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using the video override map.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int rtpTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(rtpTrackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, rtpTrackId);
		
		return packetizerItem;
	}

	/**
	 * Same lookup order as the audio variant, using the stream override map.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int rtpTrackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(rtpTrackId)) : null;
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, rtpTrackId);
		
		return packetizerItem;
	}
	
	/**
	 * Creates the map on first use; a second class name for the same track id replaces the first.
	 */
	public void putAudioPacketizerItem(int rtpTrackId, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(rtpTrackId), new RTPPacketizerItem(className));
	}
	
	public void putVideoPacketizerItem(int rtpTrackId, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(rtpTrackId), new RTPPacketizerItem(className));
	}

	public void putStreamPacketizerItem(int rtpTrackId, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(rtpTrackId), new RTPPacketizerItem(className));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the flag and the URL but leaves redirectSessionCode as it was.
	 */
	public void redirectSession(String redirectURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
	}

	public void redirectSession(String redirectURL, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectURL;
		this.redirectSessionCode = redirectCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
}
